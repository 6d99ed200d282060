/*
 * Holds projected km, optional off-course meters and a confidence. raceProgress keeps the km, sets
 * established only for ESTABLISHED confidence and drops the off-course meters.
 */
package com.privitec.racevibe.app

internal data class RunnerCourseProjectionProgress(
    val projectedKm: Double,
    val offCourseMeters: Double?,
    val confidence: RunnerCourseProjectionConfidence,
) {
    /** Adapts this projection to the race-progress model. */
    fun raceProgress(): RunnerRaceCourseProgress =
        RunnerRaceCourseProgress(
            projectedKm = projectedKm,
            established = confidence == RunnerCourseProjectionConfidence.ESTABLISHED,
        )
}
