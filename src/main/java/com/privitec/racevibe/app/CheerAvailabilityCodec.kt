/*
 * Decodes a cheer-availability JSON payload for one expected event into a CheerAvailability, or
 * returns null if anything is rejected. Every check throws inside runCatching, so a failed
 * require, an error call or an unknown reason name all end in the same null result and never in a
 * partial object. The private extensions at the bottom apply the per-field length and positivity
 * checks.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object CheerAvailabilityCodec {
    const val MaximumBytes = 16 * 1024

    fun decode(bytes: ByteArray, expectedEventId: String): CheerAvailability? =
        runCatching {
            // The expected id is checked before parsing, so an invalid one rejects even
            // well-formed input.
            require(validEvent(expectedEventId))
            val root = StrictJson.objectValue(bytes, MaximumBytes) ?: error("json")
            require(StrictJson.exactKeys(root, Keys))
            require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
            require(root.opt("event_id") == expectedEventId)
            val reason = CheerAvailabilityReason.valueOf(root.string("reason", 24))
            val allowsTextCheer = StrictJson.strictBoolean(root.opt("allows_text_cheer")) ?: error("allows")
            // Text cheer must be allowed exactly when the reason is OPEN, so SCHEDULED with true
            // or OPEN with false is rejected.
            require(allowsTextCheer == (reason == CheerAvailabilityReason.OPEN))
            val startsAtMs = root.optionalPositiveLong("starts_at_ms")
            val endsAtMs = root.optionalPositiveLong("ends_at_ms")
            // Start and end appear together or not at all, and end must be strictly later, so
            // equal bounds fail.
            require((startsAtMs == null) == (endsAtMs == null))
            if (startsAtMs != null) require(endsAtMs!! > startsAtMs)
            // OPEN, SCHEDULED and SUSPENDED need a window, while CLOSED and ROSTER_NOT_READY may
            // omit it.
            if (reason in ActiveBoundedReasons) require(startsAtMs != null)
            val timeZone = root.string("time_zone", 64)
                .takeIf { CheerAvailabilityPolicy.validIanaTimeZone(it) } ?: error("zone")
            val now = StrictJson.strictLong(root.opt("server_now_ms"))?.takeIf { it > 0 } ?: error("now")
            CheerAvailability(
                eventId = expectedEventId,
                reason = reason,
                allowsTextCheer = allowsTextCheer,
                startsAtMs = startsAtMs,
                endsAtMs = endsAtMs,
                timeZone = timeZone,
                serverNowMs = now
            )
        }.getOrNull()

    private val Keys = setOf(
        "schema_version", "event_id", "reason", "allows_text_cheer", "starts_at_ms",
        "ends_at_ms", "time_zone", "server_now_ms"
    )

    private val ActiveBoundedReasons = setOf(
        CheerAvailabilityReason.OPEN,
        CheerAvailabilityReason.SCHEDULED,
        CheerAvailabilityReason.SUSPENDED
    )

    private fun JSONObject.optionalPositiveLong(key: String): Long? {
        val value = opt(key)
        // An explicit JSON null means the bound is absent; any other value must be a positive
        // long, or the key name is thrown as the error.
        if (value == JSONObject.NULL) return null
        return StrictJson.strictLong(value)?.takeIf { it > 0 } ?: error(key)
    }

    private fun JSONObject.string(key: String, max: Int): String =
        StrictJson.boundedString(opt(key), 1..max) ?: error(key)
}
