/*
 * The outcome, session identity, start time and timing values for a tracking session, with an
 * optional accepted sequence.
 */
package com.privitec.racevibe.app

data class RunnerTrackingSessionReceipt(
    val outcome: RunnerTrackingStartOutcome,
    val sessionRef: String,
    val eventId: String,
    val courseId: String,
    val startedAtMs: Long,
    val sampleAfterMs: Int,
    val uploadAfterMs: Int,
    val acceptedThroughSequence: Long? = null,
)
