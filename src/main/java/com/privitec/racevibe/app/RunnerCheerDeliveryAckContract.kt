/*
 * Turns lists of stored and opened cheer references into acknowledgement receipts, wraps them in a
 * versioned JSON envelope with a client request id, and puts that envelope into an outgoing JSON
 * request body. Callers run receipts, then envelope, then attach. When envelope returns null for
 * bad input, attach leaves the body untouched.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

object RunnerCheerDeliveryAckContract {
    const val SchemaVersion = 2L
    const val MaximumReceipts = 64

    /**
     * Request ids are 16 to 96 ASCII letters, digits, underscores or hyphens.
     */
    private val RequestIdShape = Regex("""^[A-Za-z0-9_-]{16,96}$""")

    fun receipts(
        pendingStoredRefs: List<String>,
        readRefs: List<String>,
        nowMs: Long,
    ): List<RunnerCheerAckReceipt> {
        // A negative clock yields no receipts. Stored refs fill the 64 slots first, and opened
        // refs only get what is left: with 60 distinct valid stored refs, at most 4 opened
        // receipts follow. A ref may appear once as STORED and once as OPENED, because duplicates
        // are removed within each list, not across both.
        if (nowMs < 0L) return emptyList()
        val stored = pendingStoredRefs
            .filter(::validReference)
            .distinct()
            .take(MaximumReceipts)
            .map { RunnerCheerAckReceipt(it, RunnerCheerAckAction.STORED, nowMs) }
        val remaining = MaximumReceipts - stored.size
        if (remaining <= 0) return stored
        val opened = readRefs
            .filter(::validReference)
            .distinct()
            .take(remaining)
            .map { RunnerCheerAckReceipt(it, RunnerCheerAckAction.OPENED, nowMs) }
        return stored + opened
    }

    fun envelope(clientRequestId: String, receipts: List<RunnerCheerAckReceipt>): JSONObject? {
        if (!RequestIdShape.matches(clientRequestId) || receipts.isEmpty() || receipts.size > MaximumReceipts) return null
        val seen = linkedSetOf<Pair<String, RunnerCheerAckAction>>()
        val out = JSONArray()
        for (receipt in receipts) {
            // One invalid ref, a negative timestamp or a repeated pair of ref and action rejects
            // the whole envelope rather than dropping that one receipt.
            if (
                !validReference(receipt.cheerRef) ||
                receipt.occurredAtMs < 0L ||
                !seen.add(receipt.cheerRef to receipt.action)
            ) return null
            out.put(
                JSONObject()
                    .put("kind", "CHEER")
                    .put("ref", receipt.cheerRef)
                    .put("action", receipt.action.name)
                    .put("occurred_at_ms", receipt.occurredAtMs),
            )
        }
        return JSONObject()
            .put("schema_version", SchemaVersion)
            .put("client_request_id", clientRequestId)
            .put("receipts", out)
    }

    fun attach(body: ByteArray, ack: JSONObject?): ByteArray = runCatching {
        if (ack == null) return@runCatching body
        val root = JSONObject(body.toString(Charsets.UTF_8))
        // Only an existing delivery_ack field is replaced; any failure returns the body unchanged.
        if (!root.has("delivery_ack")) return@runCatching body
        root.put("delivery_ack", ack).toString().toByteArray(Charsets.UTF_8)
    }.getOrElse { body }

    /**
     * The 20..96 length includes the 8-character rvcheer_ prefix, so the part after it is 12 to 88
     * characters long.
     */
    fun validReference(value: String): Boolean =
        value.length in 20..96 &&
            value.startsWith("rvcheer_") &&
            value.drop(8).all { it.isLetterOrDigit() || it == '_' || it == '-' }
}
