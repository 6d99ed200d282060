/*
 * Decodes a session-opening JSON object into PttSessionCredentials, returning null on any
 * deviation instead of throwing. decode first requires the exact key set, then checks each field's
 * type, range and policy predicate, and compares the channel, speaking right and auth path with
 * the caller's expectations. Exceptions raised inside, such as a malformed URL, are caught by
 * runCatching and also become null.
 */
package com.privitec.racevibe.app

import java.net.URI
import java.util.Locale
import org.json.JSONObject

/** Strict decoder for the WSS session-opening response. */
object PttSessionOpeningResponseCodec {
    private val ExactKeys =
        setOf(
            "session_ref",
            "session_token",
            "channel_ref",
            "livekit_url",
            "livekit_token",
            "floor_lease_ms",
            "can_speak",
            "auth_path",
            "auth_degraded",
            "expires_at_ms",
            "session_max_expires_at_ms",
        )

    fun decode(
        root: JSONObject,
        expectedChannelRef: String,
        expectedAuthPath: PttRuntimeAuthPath,
        expectedCanSpeak: Boolean,
    ): PttSessionCredentials? =
        runCatching {
            // A missing or any extra key rejects the whole response.
            if (root.keys().asSequence().toSet() != ExactKeys) return null

            val sessionRef = (root.opt("session_ref") as? String)
                ?.takeIf(PttOperationsPolicy::sessionRef) ?: return null
            val sessionToken = (root.opt("session_token") as? String)
                ?.takeIf(PttOperationsPolicy::sessionToken) ?: return null
            val channelRef = (root.opt("channel_ref") as? String)
                ?.takeIf(PttOperationsPolicy::opaqueRef) ?: return null
            if (channelRef != expectedChannelRef) return null
            val livekitUrl = root.opt("livekit_url") as? String ?: return null
            // URI throws on malformed text, which runCatching turns into null.
            val uri = URI(livekitUrl)
            if (uri.scheme != "wss" || uri.host == null || uri.userInfo != null) return null
            val livekitToken = (root.opt("livekit_token") as? String)
                ?.takeIf { it.toByteArray(Charsets.UTF_8).size in 32..8192 } ?: return null
            // The floor lease is only validated, not carried into the credentials.
            root.strictLong("floor_lease_ms")
                ?.takeIf { it in 1_000L..60_000L } ?: return null
            val canSpeak = root.opt("can_speak") as? Boolean ?: return null
            if (canSpeak != expectedCanSpeak) return null
            // Lowercasing with Locale.ROOT keeps the match independent of the device locale, and a
            // non-string value never equals the name.
            if (root.opt("auth_path") != expectedAuthPath.name.lowercase(Locale.ROOT)) return null
            // Only its boolean type is checked; the value is discarded.
            root.opt("auth_degraded") as? Boolean ?: return null
            val expiresAtMs = root.strictLong("expires_at_ms")
                ?.takeIf { it > 0L } ?: return null
            // The session cap may equal expires_at_ms but not precede it.
            root.strictLong("session_max_expires_at_ms")
                ?.takeIf { it >= expiresAtMs } ?: return null
            PttSessionCredentials(
                sessionToken,
                livekitUrl,
                livekitToken,
                expiresAtMs,
                sessionRef,
                canSpeak,
            )
        }.getOrNull()

    private fun JSONObject.strictLong(key: String): Long? {
        val number = opt(key) as? Number ?: return null
        val value = number.toLong()
        // A fractional number fails the round trip: 1500.5 becomes 1500, and 1500.0 is not 1500.5,
        // so null; 1500.0 is accepted.
        return value.takeIf { number.toDouble() == value.toDouble() }
    }
}
