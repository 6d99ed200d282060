/*
 * Decodes one mailbox sync response into a RunnerCheerDeliveryManifest and returns null as soon as
 * any field is extra, mistyped or out of range. manifest checks the top-level key set and decodes
 * each scalar through StrictJson and RunnerCheerDeliveryPolicy. It hands the two arrays to items
 * and revoked, then applies rules that depend on the status. items uses content and unlock for
 * each entry. Nullable fields go through optionalString and optionalLong, whose Optional wrapper
 * tells an explicit JSON null apart from an invalid value.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

/** Exact-schema decoder. Unknown fields and invalid values make the result null. */
object RunnerCheerDeliveryDecoder {
    /**
     * These sets are passed to StrictJson.exactKeys; for items, OptionalItemKeys is passed
     * alongside as the keys that may also appear.
     */
    private val ManifestKeys =
        setOf("status", "event_id", "mailbox_revision", "next_cursor", "has_more", "items", "revoked_cheer_refs", "announcement", "next_sync_after_ms")
    private val ItemKeys =
        setOf("delivery_sequence", "cheer_ref", "content", "unlock", "created_at")
    private val OptionalItemKeys = setOf("sender_display_name")
    private val UnlockKeys = setOf("kind", "visit_id", "state")

    fun manifest(value: JSONObject?): RunnerCheerDeliveryManifest? {
        if (value == null || !StrictJson.exactKeys(value, ManifestKeys)) return null
        val status = RunnerCheerManifestStatus.fromWire(value.opt("status")) ?: return null
        // A JSON null event_id passes as an Optional holding null; only a non-null value that
        // fails the policy check rejects the manifest.
        val eventId = optionalString(value, "event_id", RunnerCheerDeliveryPolicy::eventId) ?: return null
        val revision = optionalLong(value, "mailbox_revision") ?: return null
        if (revision.value != null && revision.value < 0L) return null
        val cursor = optionalString(value, "next_cursor") {
            it.startsWith("rvcur_") && RunnerCheerDeliveryPolicy.opaque(it, 20, 512)
        } ?: return null
        val hasMore = StrictJson.strictBoolean(value.opt("has_more")) ?: return null
        val items = items(StrictJson.arrayAt(value, "items")) ?: return null
        val revoked = revoked(StrictJson.arrayAt(value, "revoked_cheer_refs")) ?: return null
        // A next_sync_after_ms below 15,000, such as 14,999, or a null value rejects the whole
        // manifest, whatever the status.
        val backoff = StrictJson.strictLong(value.opt("next_sync_after_ms"))
            ?.takeIf { it >= 15_000L }
            ?: return null

        // Status-specific payload constraints; other statuses are accepted as decoded.
        when (status) {
            RunnerCheerManifestStatus.AVAILABLE ->
                if (eventId.value == null || revision.value == null) return null
            // These statuses must carry no mailbox data: every nullable field is null, has_more is
            // false, both arrays are empty and announcement is exactly JSON null. The announcement
            // is not decoded in any other case and is never copied into the result.
            RunnerCheerManifestStatus.DEFERRED, RunnerCheerManifestStatus.AUTH_REQUIRED ->
                if (
                    eventId.value != null ||
                    revision.value != null ||
                    cursor.value != null ||
                    hasMore ||
                    items.isNotEmpty() ||
                    revoked.isNotEmpty() ||
                    value.opt("announcement") != JSONObject.NULL
                ) return null
            else -> Unit
        }

        return RunnerCheerDeliveryManifest(
            status = status,
            eventId = eventId.value,
            mailboxRevision = revision.value,
            nextCursor = cursor.value,
            hasMore = hasMore,
            items = items,
            revokedCheerRefs = revoked,
            nextSyncAfterMs = backoff,
        )
    }

    private fun items(value: JSONArray?): List<ReceivedCheer>? {
        // An items array longer than RunnerCheerDeliveryPolicy.MaximumItems is rejected outright
        // rather than truncated.
        if (value == null || value.length() > RunnerCheerDeliveryPolicy.MaximumItems) return null
        val refs = linkedSetOf<String>()
        val sequences = linkedSetOf<Long>()
        val output = mutableListOf<ReceivedCheer>()
        for (index in 0 until value.length()) {
            val item = value.opt(index) as? JSONObject ?: return null
            if (!StrictJson.exactKeys(item, ItemKeys, OptionalItemKeys)) return null
            val sequence = StrictJson.strictLong(item.opt("delivery_sequence"))
                ?.takeIf { it > 0L }
                ?: return null
            val reference = (item.opt("cheer_ref") as? String)
                ?.takeIf(RunnerCheerDeliveryPolicy::cheerRef)
                ?: return null
            // A repeated cheer_ref or delivery_sequence anywhere in the array rejects the
            // manifest, and this is checked before content and unlock are decoded.
            if (!refs.add(reference) || !sequences.add(sequence)) return null
            val content = content(StrictJson.objectAt(item, "content")) ?: return null
            val unlock = unlock(StrictJson.objectAt(item, "unlock")) ?: return null
            val createdAt = RunnerCheerDeliveryPolicy.timestamp(item.opt("created_at")) ?: return null
            output += ReceivedCheer(
                sequence = sequence,
                cheerRef = reference,
                content = content,
                senderDisplayName = RunnerCheerDeliveryPolicy.senderDisplayName(item.opt("sender_display_name")),
                unlockKind = unlock.first,
                visitId = unlock.second,
                unlockState = unlock.third,
                createdAtMs = createdAt,
            )
        }
        // Wire order does not matter: sequences that arrive as 3, 1, 2 come out as 1, 2, 3.
        return output.sortedBy { it.sequence }
    }

    private fun content(value: JSONObject?): RunnerCheerContent? {
        if (value == null) return null
        return when (value.opt("kind")) {
            "TEXT" -> {
                if (!StrictJson.exactKeys(value, setOf("kind", "text"))) return null
                val text = value.opt("text") as? String ?: return null
                // Length counts UTF-16 code units, so the limit is 280 chars. Any ISO control
                // character, including a newline or a tab, rejects the text.
                if (text.length in 1..280 && text.none { it.isISOControl() }) RunnerCheerContent.Text(text) else null
            }
            "AUDIO" -> {
                if (!StrictJson.exactKeys(value, setOf("kind", "download"))) return null
                StrictJson.objectAt(value, "download") ?: return null
                // The download object is only checked for presence; it is not kept in the model.
                RunnerCheerContent.Audio
            }
            else -> null
        }
    }

    private fun unlock(value: JSONObject?): Triple<RunnerCheerUnlockKind, String?, RunnerCheerUnlockState>? {
        if (value == null || !StrictJson.exactKeys(value, UnlockKeys)) return null
        // Kind and state are matched by their wire values, and an unknown value rejects the
        // unlock.
        val kind = RunnerCheerUnlockKind.entries.firstOrNull { it.wire == value.opt("kind") } ?: return null
        val visitId = optionalString(value, "visit_id") {
            RunnerCheerDeliveryPolicy.opaque(it, 1, 96)
        } ?: return null
        val state = RunnerCheerUnlockState.entries.firstOrNull { it.wire == value.opt("state") } ?: return null
        // Only checkpoint unlocks carry a visit id.
        if ((kind == RunnerCheerUnlockKind.CHECKPOINT) != (visitId.value != null)) return null
        return Triple(kind, visitId.value, state)
    }

    private fun revoked(value: JSONArray?): List<String>? {
        if (value == null || value.length() > RunnerCheerDeliveryPolicy.MaximumRevokedRefs) return null
        val output = mutableListOf<String>()
        for (index in 0 until value.length()) {
            val reference = (value.opt(index) as? String)?.takeIf(RunnerCheerDeliveryPolicy::cheerRef) ?: return null
            // A duplicate rejects the whole list instead of being skipped, and the received order
            // is kept.
            if (output.contains(reference)) return null
            output += reference
        }
        return output
    }

    /** Null means the field is invalid; an [Optional] holding null means the field is JSON null. */
    private fun optionalString(root: JSONObject, key: String, validator: (String) -> Boolean): Optional<String?>? {
        // Any non-null value that is not a String, such as a number, is invalid, so the validator
        // only ever sees strings.
        val value = root.opt(key)
        if (value == JSONObject.NULL) return Optional(null)
        val text = value as? String ?: return null
        return if (validator(text)) Optional(text) else null
    }

    private fun optionalLong(root: JSONObject, key: String): Optional<Long?>? {
        val value = root.opt(key)
        if (value == JSONObject.NULL) return Optional(null)
        // No range check is done here; callers such as manifest apply their own bounds, as with
        // the negative revision check.
        val number = StrictJson.strictLong(value) ?: return null
        return Optional(number)
    }

    /**
     * Lets a successful result hold null, so that an outer null can mean rejection.
     */
    private class Optional<T>(val value: T)
}
