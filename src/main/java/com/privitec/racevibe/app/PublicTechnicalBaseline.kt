/*
 * Bundles a package version with measured distance, ascent, track point count, and nullable
 * checkpoint and cutoff lists.
 */
package com.privitec.racevibe.app

data class PublicTechnicalBaseline(
    val packageVersion: String,
    val measuredDistanceKm: Double,
    val ascentM: Double,
    val trackPointCount: Int,
    val checkpoints: List<PublicCoursePassage>?,
    val cutoffs: List<PublicCourseCutoff>?,
)
