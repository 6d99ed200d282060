/*
 * Records immutably how far one runner's tracking session for an event and course has progressed.
 */
package com.privitec.racevibe.app

/**
 * When not given, the epoch comes from AccountSessionEpoch.generate(), the start is unattempted,
 * and there is no receipt or finish.
 */
data class RunnerTrackingLifecycleCheckpoint(
    val schemaVersion: Int = 3,
    val accountRef: String,
    val sessionEpoch: String = AccountSessionEpoch.generate(),
    val eventId: String,
    val courseId: String,
    val startRequestId: String,
    val startAttempted: Boolean = false,
    val sessionReceipt: RunnerTrackingSessionReceipt? = null,
    val finishRequestId: String? = null,
    val expectedFinalSequence: Long? = null,
    val completed: Boolean = false,
)
