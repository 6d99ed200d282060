/*
 * Converts runner drop credentials between JSON bytes and objects. decode reads a response with
 * four keys, checks schema 1, the event slug, the key and a positive expiry, and returns a receipt
 * without an account. encode and decodePersisted handle the stored form, which also carries
 * account_ref. Any failed check yields null rather than an exception.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

internal object RunnerDropCredentialCodec {
    /**
     * Byte limit passed to StrictJson.objectValue by both decode paths.
     */
    const val MaximumBytes = 8_192
    private val Keys = setOf(
        "schema_version",
        "event_slug",
        "runner_drop_key",
        "expires_at_ms",
    )

    fun decode(
        bytes: ByteArray,
        expectedEventId: String,
    ): RunnerDropCredentialReceipt? {
        val value = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        // The key set is checked with StrictJson.exactKeys before any field is read, and only
        // schema_version 1 passes.
        if (!StrictJson.exactKeys(value, Keys) || StrictJson.strictLong(value.opt("schema_version")) != 1L) {
            return null
        }
        // A slug for any other event is refused, even when it is well formed.
        val eventId = (value.opt("event_slug") as? String)
            ?.takeIf { it == expectedEventId && RunnerCheerDeliveryPolicy.eventId(it) }
            ?: return null
        val key = (value.opt("runner_drop_key") as? String)
            ?.takeIf(RunnerCheerDeliveryPolicy::dropKey)
            ?: return null
        // Expiry only has to be positive here; RunnerDropCredentialIssuer compares it with the
        // clock.
        val expiry = StrictJson.strictLong(value.opt("expires_at_ms"))
            ?.takeIf { it > 0 }
            ?: return null
        return RunnerDropCredentialReceipt(eventId, key, expiry)
    }

    fun encode(value: RunnerDropCredential): ByteArray = JSONObject()
        .put("schema_version", 1L)
        .put("event_slug", value.eventId)
        .put("account_ref", value.accountRef)
        .put("runner_drop_key", value.runnerDropKey)
        .put("expires_at_ms", value.expiresAtMs)
        .toString()
        .toByteArray(Charsets.UTF_8)

    fun decodePersisted(bytes: ByteArray): RunnerDropCredential? {
        val value = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        // Stored blobs add account_ref, so the accepted key set has the five names that encode
        // writes.
        val keys = Keys + "account_ref"
        if (
            !StrictJson.exactKeys(value, keys) ||
            StrictJson.strictLong(value.opt("schema_version")) != 1L
        ) {
            return null
        }
        val event = (value.opt("event_slug") as? String)
            ?.takeIf(RunnerCheerDeliveryPolicy::eventId)
            ?: return null
        val account = (value.opt("account_ref") as? String)
            ?.takeIf(AccountIdentifier::isAccountRef)
            ?: return null
        val key = (value.opt("runner_drop_key") as? String)
            ?.takeIf(RunnerCheerDeliveryPolicy::dropKey)
            ?: return null
        val expiry = StrictJson.strictLong(value.opt("expires_at_ms"))?.takeIf { it > 0 } ?: return null
        return RunnerDropCredential(event, account, key, expiry)
    }
}
