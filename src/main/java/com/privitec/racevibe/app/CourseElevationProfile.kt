/*
 * Data class bundling one course's identifiers, package version, measured distance, elevation
 * bounds and profile points, compared by value.
 */
package com.privitec.racevibe.app

data class CourseElevationProfile(
    val eventId: String,
    val courseId: String,
    val packageVersion: String,
    val measuredDistanceKm: Double,
    val minElevationM: Double,
    val maxElevationM: Double,
    val points: List<ElevationProfilePoint>
)
