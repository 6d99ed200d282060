/*
 * Declares the two moderation calls on a cheer, reporting it or blocking its sender, each with a
 * token and idempotency key.
 */
package com.privitec.racevibe.app

internal interface RunnerCheerModerationService {
    @Throws(RunnerCheerModerationException::class)
    fun report(
        eventId: String,
        cheerRef: String,
        reason: RunnerCheerReportReason,
        token: String,
        idempotencyKey: String,
    )

    @Throws(RunnerCheerModerationException::class)
    fun blockSender(
        eventId: String,
        cheerRef: String,
        token: String,
        idempotencyKey: String,
    )
}
