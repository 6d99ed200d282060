package com.privitec.racevibe.app

/**
 * The runner's course progress: the projected distance along the course, and
 * whether that progress was established.
 */
data class RunnerRaceCourseProgress(
    val projectedKm: Double,
    val established: Boolean = true,
)
