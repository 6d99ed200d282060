/*
 * Validates the event id, cheer ref, session token and idempotency key of a moderation request
 * before it is sent, and creates new idempotency keys.
 */
package com.privitec.racevibe.app

import java.util.UUID

internal object RunnerCheerModerationPolicy {
    fun validIdempotencyKey(value: String) = RunnerCheerDeliveryPolicy.opaque(value, 20, 96)

    fun validRequest(
        eventId: String,
        cheerRef: String,
        token: String,
        idempotencyKey: String,
    ): Boolean = RunnerCheerDeliveryPolicy.eventId(eventId) &&
        RunnerCheerDeliveryPolicy.cheerRef(cheerRef) &&
        AccountIdentifier.isSessionToken(token) &&
        validIdempotencyKey(idempotencyKey)

    /**
     * A generated key is the prefix plus 32 lowercase hex digits, 39 characters in all.
     */
    fun newIdempotencyKey(): String =
        "rvidem_${UUID.randomUUID().toString().replace("-", "").lowercase()}"

    const val MaximumBytes = 8 * 1024
}
