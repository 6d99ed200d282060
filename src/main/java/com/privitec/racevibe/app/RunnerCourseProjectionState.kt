/*
 * Holds an immutable snapshot of a runner's course projection: a distance anchor with its
 * timestamp, an optional adopted distance, and fields tracking off-course samples and a pending
 * reanchor candidate.
 */
package com.privitec.racevibe.app

internal data class RunnerCourseProjectionState(
    val anchorKm: Double,
    val anchorAtMs: Long,
    val adoptedKm: Double? = null,
    val adoptedAtMs: Long? = null,
    val offCourseMeters: Double? = null,
    val offCourseSampleCount: Int = 0,
    val offCourseSinceMs: Long? = null,
    val offCourseLatestMs: Long? = null,
    val reanchorCandidateKm: Double? = null,
    val reanchorSinceMs: Long? = null,
) {
    companion object {
        fun atStart(startedAtMs: Long): RunnerCourseProjectionState {
            return RunnerCourseProjectionState(anchorKm = 0.0, anchorAtMs = startedAtMs)
        }

        /**
         * Sets the anchor and the adopted values to the same distance and time, whereas atStart
         * anchors at 0 km and leaves nothing adopted.
         */
        fun restored(projectedKm: Double, adoptedAtMs: Long): RunnerCourseProjectionState {
            return RunnerCourseProjectionState(
                anchorKm = projectedKm,
                anchorAtMs = adoptedAtMs,
                adoptedKm = projectedKm,
                adoptedAtMs = adoptedAtMs,
            )
        }
    }
}
