/*
 * Race-progress data for one event: per-course counts, runner rows, source status, and the
 * generation time used for staleness.
 */
package com.privitec.racevibe.app

data class StaffRaceProgressSnapshot(
    val eventId: String,
    val courseFilter: String?,
    val sourceStatus: StaffRaceProgressSourceStatus,
    val projectionRevision: String,
    val generatedAtMs: Long,
    val courses: List<StaffCourseProgress>,
    val runners: List<StaffRunnerProgressRow>,
)
