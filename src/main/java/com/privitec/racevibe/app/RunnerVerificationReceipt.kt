/*
 * Holds a verification result as decoded and checked by RunnerVerificationDecoder.
 */
package com.privitec.racevibe.app

data class RunnerVerificationReceipt(
    val outcome: RunnerVerificationOutcome,
    val eventId: String,
    val eventName: String,
    val bib: String,
    val courseLabel: String,
    val verifiedAtMs: Long,
)
