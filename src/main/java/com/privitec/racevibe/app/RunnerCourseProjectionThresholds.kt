/*
 * Groups limits for course projection, each with a default: a location accuracy cutoff, off-course
 * detection, regression and reanchoring, search window sizing, and freshness and ambiguity
 * tolerances.
 */
package com.privitec.racevibe.app

data class RunnerCourseProjectionThresholds(
    val maximumHorizontalAccuracyMeters: Double = 50.0,
    val offCourseMeters: Double = 150.0,
    val offCourseSampleCount: Int = 3,
    val offCourseDurationMs: Long = 60_000L,
    val regressionMeters: Double = 300.0,
    val regressionReanchorMs: Long = 120_000L,
    val regressionClusterMeters: Double = 100.0,
    val searchBehindKm: Double = 0.3,
    val searchAheadMinimumKm: Double = 0.3,
    val searchAheadSpeedMetersPerSecond: Double = 6.0,
    val searchAheadMarginKm: Double = 0.15,
    val freshnessMs: Long = 90_000L,
    val ambiguityToleranceMeters: Double = 25.0,
    val samePassageKm: Double = 0.1,
    val forwardToleranceKm: Double = 0.05,
) {
    /**
     * Converts meters to kilometres, so the default 300 m gives 0.3 km, matching the km units of
     * the search and passage fields.
     */
    val regressionKm: Double
        get() = regressionMeters / 1_000.0

    val regressionClusterKm: Double
        get() = regressionClusterMeters / 1_000.0

    companion object {
        val Proposed = RunnerCourseProjectionThresholds()
    }
}
