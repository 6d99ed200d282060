/*
 * Decodes a UTF-8 JSON document into a PttOperationsContext and returns null on any deviation from
 * the expected shape. Every object must carry exactly its expected keys, each value must already
 * have the right JSON type, and refs must pass the PttOperationsPolicy checks. decode reads the
 * top level and passes each section to a private decoder. It then cross-checks capabilities
 * against the assignment, channels and active session. Any exception thrown while parsing also
 * ends as null.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

object PttOperationsContextCodec {
    /**
     * 16 * 1024 = 16384 bytes, checked before any parsing.
     */
    const val MAX_BYTES = 16 * 1024

    fun decode(bytes: ByteArray): PttOperationsContext? {
        // runCatching turns JSON parse exceptions into null; because it is inline, the inner
        // return null statements leave decode directly.
        return runCatching {
            if (bytes.isEmpty() || bytes.size > MAX_BYTES) return null
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            if (!root.hasExactKeys("schema_version", "event", "assignment", "capabilities", "ptt", "revision")) {
                return null
            }
            // strictLong accepts any number equal to 1, so a value parsed as the double 1.0 also
            // passes.
            if (root.strictLong("schema_version") != 1L) return null
            val event = root.strictObject("event") ?: return null
            if (!event.hasExactKeys("event_id", "scope") || event.strictString("scope") != "EVENT") return null
            val eventId = event.strictString("event_id")?.takeIf(PttOperationsPolicy::eventId) ?: return null
            // A null DecodeResult means the section is invalid and rejects the document; a wrapped
            // null means an explicit JSON null, which is allowed.
            val assignment = (decodeAssignment(root.opt("assignment")) ?: return null).value
            val capabilities = decodeCapabilities(root.strictObject("capabilities")) ?: return null
            val ptt = root.strictObject("ptt") ?: return null
            if (!ptt.hasExactKeys("allowed_channels", "active_session")) return null
            val channels = decodeChannels(ptt.opt("allowed_channels")) ?: return null
            val activeSession = (decodeActiveSession(ptt.opt("active_session")) ?: return null).value
            val revision = root.strictString("revision")
                ?.takeIf(PttOperationsPolicy::revision)
                ?: return null

            // Capabilities must agree with the assignment, channels and active session.
            if (assignment == null && (
                    capabilities.canListen ||
                        capabilities.canSpeak ||
                        capabilities.canCloseOwnSession ||
                        channels.isNotEmpty() ||
                        activeSession != null
                    )
            ) {
                return null
            }
            // A volunteer assignment must come with no PTT capabilities, channels or session, the
            // same as having no assignment.
            if (assignment?.role == PttAssignmentRole.VOLUNTEER && (
                    capabilities.canListen ||
                        capabilities.canSpeak ||
                        capabilities.canCloseOwnSession ||
                        channels.isNotEmpty() ||
                        activeSession != null
                    )
            ) {
                return null
            }
            // One speakable channel is enough to require the event-wide speak capability.
            if (channels.any(PttOperationsChannel::canSpeak) && !capabilities.canSpeak) return null
            if (channels.isNotEmpty() && !capabilities.canListen) return null
            // The close capability and an active session must appear together, and the session's
            // channel must be one of the allowed channels.
            if (activeSession == null && capabilities.canCloseOwnSession) return null
            activeSession?.let { session ->
                if (!capabilities.canCloseOwnSession || channels.none { it.channelRef == session.channelRef }) {
                    return null
                }
            }
            PttOperationsContext(
                eventId = eventId,
                assignment = assignment,
                capabilities = capabilities,
                channels = channels,
                activeSession = activeSession,
                revision = revision,
            )
        }.getOrNull()
    }

    /**
     * Wraps a nullable result so that "valid but absent" can be told apart from "invalid", which
     * is a bare null.
     */
    private data class DecodeResult<T>(val value: T)

    private fun decodeAssignment(value: Any?): DecodeResult<PttOperationsAssignment?>? {
        /**
         * Only an explicit JSON null means no assignment; a missing key or any other non-object
         * value gives null and rejects.
         */
        if (value == JSONObject.NULL) return DecodeResult(null)
        val json = value as? JSONObject ?: return null
        if (!json.hasExactKeys("assignment_ref", "role", "claimed_at_ms")) return null
        val assignmentRef = json.strictString("assignment_ref")
            ?.takeIf(PttOperationsPolicy::assignmentRef)
            ?: return null
        val role = when (json.strictString("role")) {
            "STAFF" -> PttAssignmentRole.STAFF
            "VOLUNTEER" -> PttAssignmentRole.VOLUNTEER
            else -> return null
        }
        /**
         * Zero or a negative timestamp rejects the assignment.
         */
        val claimedAt = json.strictLong("claimed_at_ms")
            ?.takeIf { it > 0L }
            ?: return null
        return DecodeResult(
            PttOperationsAssignment(
                assignmentRef = assignmentRef,
                role = role,
                claimedAtMs = claimedAt,
            ),
        )
    }

    private fun decodeCapabilities(root: JSONObject?): PttOperationsCapabilities? {
        if (root == null ||
            !root.hasExactKeys("ptt_listen", "ptt_speak", "ptt_close_own_session")
        ) {
            return null
        }
        // Each flag must be a JSON boolean; a string such as "true" rejects the whole capabilities
        // object.
        return PttOperationsCapabilities(
            canListen = root.strictBoolean("ptt_listen") ?: return null,
            canSpeak = root.strictBoolean("ptt_speak") ?: return null,
            canCloseOwnSession = root.strictBoolean("ptt_close_own_session") ?: return null,
        )
    }

    private fun decodeChannels(value: Any?): List<PttOperationsChannel>? {
        // A JSON null or any other non-array rejects; an empty array gives an empty list.
        val array = value as? JSONArray ?: return null
        // Arrays with more than 64 entries are rejected before any entry is read.
        if (array.length() > 64) return null
        val refs = mutableSetOf<String>()
        // List is inline, so a return null inside the builder exits decodeChannels rather than
        // building a partial list.
        return List(array.length()) { index ->
            val channel = array.opt(index) as? JSONObject ?: return null
            if (!channel.hasExactKeys("channel_ref", "can_listen", "can_speak")) return null
            val ref = channel.strictString("channel_ref")
                ?.takeIf(PttOperationsPolicy::opaqueRef)
                ?: return null
            // A repeated channel_ref, or a can_listen value other than true, rejects the whole
            // list.
            if (!refs.add(ref) || channel.strictBoolean("can_listen") != true) return null
            PttOperationsChannel(
                channelRef = ref,
                canSpeak = channel.strictBoolean("can_speak") ?: return null,
            )
        }
    }

    private fun decodeActiveSession(value: Any?): DecodeResult<PttOperationsActiveSession?>? {
        if (value == JSONObject.NULL) return DecodeResult(null)
        val json = value as? JSONObject ?: return null
        if (!json.hasExactKeys(
                "session_ref",
                "channel_ref",
                "state",
                "can_close",
                "expires_at_ms",
                "session_max_expires_at_ms",
            )
        ) {
            return null
        }
        // Only a session in the "ACTIVE" state whose can_close is true is accepted.
        if (json.strictString("state") != "ACTIVE" || json.strictBoolean("can_close") != true) return null
        val expires = json.strictLong("expires_at_ms")?.takeIf { it > 0L } ?: return null
        // The maximum expiry may equal but not precede the expiry: with expires 1000, a maximum of
        // 1000 passes and 999 rejects.
        val sessionMaxExpires = json.strictLong("session_max_expires_at_ms")
            ?.takeIf { it >= expires }
            ?: return null
        return DecodeResult(
            PttOperationsActiveSession(
                sessionRef = json.strictString("session_ref")?.takeIf(PttOperationsPolicy::sessionRef)
                    ?: return null,
                channelRef = json.strictString("channel_ref")?.takeIf(PttOperationsPolicy::opaqueRef)
                    ?: return null,
                expiresAtMs = expires,
                maximumExpiresAtMs = sessionMaxExpires,
            ),
        )
    }

    /**
     * Compares the keys as sets, so order does not matter, but any missing or extra key fails.
     */
    private fun JSONObject.hasExactKeys(vararg expected: String): Boolean =
        keys().asSequence().toSet().let { keys -> keys == expected.toSet() }

    /**
     * opt applies no coercion, so a wrong type or a missing key gives null.
     */
    private fun JSONObject.strictObject(key: String): JSONObject? = opt(key) as? JSONObject

    private fun JSONObject.strictString(key: String): String? = opt(key) as? String

    private fun JSONObject.strictBoolean(key: String): Boolean? = opt(key) as? Boolean

    // Accepts only numbers whose value is exactly integral.
    private fun JSONObject.strictLong(key: String): Long? {
        // Accepts any JSON number type, whether integer or floating point.
        val number = opt(key) as? Number ?: return null
        val decimal = number.toDouble()
        val integer = number.toLong()
        // The number must survive a round trip: 2.5 becomes 2, and 2.0 != 2.5 gives null, while
        // 3.0 gives 3.
        return integer.takeIf { it.toDouble() == decimal }
    }
}
