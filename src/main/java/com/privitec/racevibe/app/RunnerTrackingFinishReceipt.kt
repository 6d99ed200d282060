/*
 * Record of a finished tracking session: its scope, its start and finish times, and the expected
 * versus accepted final sequence.
 */
package com.privitec.racevibe.app

public data class RunnerTrackingFinishReceipt(
    val outcome: RunnerTrackingFinishOutcome,
    val sessionRef: String,
    val eventId: String,
    val courseId: String,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val expectedFinalSequence: Long,
    val acceptedThroughSequence: Long,
)
