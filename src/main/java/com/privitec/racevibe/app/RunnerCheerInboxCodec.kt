/*
 * Converts an inbox state to UTF-8 JSON bytes and back. encode writes every cheer, the pending
 * delivered refs and the nullable mailbox revision under a schema version. decode returns null
 * when the blob is oversized, has another schema version or another account or event than the
 * given binding, or has any invalid entry. The result is built from the caller's binding, so a
 * blob written for one account or event never loads under another.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

object RunnerCheerInboxCodec {
    /**
     * Written into every blob, and decode returns null for any other value, so changing it makes
     * existing blobs unreadable.
     */
    private const val SchemaVersion = 1L

    fun encode(state: RunnerCheerInboxState): ByteArray {
        val cheers = JSONArray()
        state.cheers.forEach { cheer ->
            cheers.put(
                JSONObject()
                    .put("sequence", cheer.sequence)
                    .put("cheer_ref", cheer.cheerRef)
                    .put("message", cheer.message)
                    .put("sender_display_name", cheer.senderDisplayName ?: JSONObject.NULL)
                    .put("created_at_ms", cheer.createdAtMs)
                    .put("reported", cheer.reported)
                    .put("sender_blocked", cheer.senderBlocked)
                    .put("read", cheer.read)
                    .put("stored_at_ms", cheer.storedAtMs)
            )
        }
        // A missing revision is stored as JSON null so that decode can tell it apart from a
        // number.
        return JSONObject()
            .put("schema_version", SchemaVersion)
            .put("account_ref", state.binding.accountRef)
            .put("event_id", state.binding.eventId)
            .put("mailbox_revision", state.mailboxRevision ?: JSONObject.NULL)
            .put("cheers", cheers)
            .put("pending_delivered", JSONArray(state.pendingDeliveredRefs))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null instead of a partial state, so one bad cheer or pending ref discards the whole
     * inbox.
     */
    fun decode(bytes: ByteArray, binding: RunnerCheerInboxBinding): RunnerCheerInboxState? {
        // 256 * 1024 = 262,144 is the bound passed to StrictJson.objectValue.
        val root = StrictJson.objectValue(bytes, 256 * 1024) ?: return null
        if (StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion) return null
        if (root.opt("account_ref") != binding.accountRef) return null
        if (root.opt("event_id") != binding.eventId) return null
        val cheersArray = StrictJson.arrayAt(root, "cheers") ?: return null
        val cheers = mutableListOf<InboxCheer>()
        for (index in 0 until cheersArray.length()) {
            val item = cheersArray.opt(index) as? JSONObject ?: return null
            val sequence = StrictJson.strictLong(item.opt("sequence")) ?: return null
            // Sequences must be positive; a zero or negative value rejects the blob.
            if (sequence <= 0) return null
            val cheerRef = item.opt("cheer_ref") as? String ?: return null
            if (!RunnerCheerDeliveryPolicy.cheerRef(cheerRef)) return null
            // Message length must fall in 1..280, as checked by boundedString.
            val message = StrictJson.boundedString(item.opt("message"), 1..280) ?: return null
            val createdAtMs = StrictJson.strictLong(item.opt("created_at_ms")) ?: return null
            if (createdAtMs <= 0) return null
            // reported and sender_blocked are required. A missing or non-boolean read becomes
            // false, and a missing or non-positive stored_at_ms becomes 0, so entries without
            // these fields still load.
            cheers += InboxCheer(
                sequence = sequence,
                cheerRef = cheerRef,
                message = message,
                senderDisplayName = RunnerCheerDeliveryPolicy.senderDisplayName(item.opt("sender_display_name")),
                createdAtMs = createdAtMs,
                reported = StrictJson.strictBoolean(item.opt("reported")) ?: return null,
                senderBlocked = StrictJson.strictBoolean(item.opt("sender_blocked")) ?: return null,
                read = StrictJson.strictBoolean(item.opt("read")) ?: false,
                storedAtMs = StrictJson.strictLong(item.opt("stored_at_ms"))?.takeIf { it > 0 } ?: 0L,
            )
        }
        // Each pending ref must pass the same cheerRef check as a stored cheer.
        val pendingArray = StrictJson.arrayAt(root, "pending_delivered") ?: return null
        val pending = mutableListOf<String>()
        for (index in 0 until pendingArray.length()) {
            val ref = pendingArray.opt(index) as? String ?: return null
            if (!RunnerCheerDeliveryPolicy.cheerRef(ref)) return null
            pending += ref
        }
        // A missing key or JSON null gives a null revision. Any other value must be a strict long,
        // or decode returns null.
        val revision = root.opt("mailbox_revision").takeIf { it != JSONObject.NULL }
            ?.let { StrictJson.strictLong(it) ?: return null }
        return RunnerCheerInboxState(
            binding = binding,
            cheers = cheers,
            mailboxRevision = revision,
            pendingDeliveredRefs = pending,
        )
    }
}
