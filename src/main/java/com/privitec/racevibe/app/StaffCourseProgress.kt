/*
 * Per-course counts: active, finished, and location current, stale or not received.
 */
package com.privitec.racevibe.app

data class StaffCourseProgress(
    val courseId: String,
    val activeCount: Int,
    val finishedCount: Int,
    val locationCurrentCount: Int,
    val locationStaleCount: Int,
    val locationNotReceivedCount: Int,
)
