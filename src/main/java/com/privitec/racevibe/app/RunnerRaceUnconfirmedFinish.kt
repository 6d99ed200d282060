/*
 * Identifies a race finish awaiting confirmation and its expected final sequence number.
 */
package com.privitec.racevibe.app

data class RunnerRaceUnconfirmedFinish(
    val eventId: String,
    val courseId: String,
    val sessionRef: String,
    val finishRequestId: String,
    val expectedFinalSequence: Long,
    val startedAtMs: Long
)
