/*
 * Decodes a server upload response into a RunnerLocationUploadReceipt. It checks the outer
 * envelope first, then the nested workout_receipt, then the delivery manifest. Every failed check
 * returns null, so callers see a single null for any malformed reply.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

// Accepts only the exact schema-2 receipt shape: any unexpected key, out-of-range
// integer, wrong outcome, impossible timestamp or invalid delivery manifest
// decodes to null.
object RunnerLocationUploadReceiptDecoder {
    /**
     * Byte cap handed to StrictJson.objectValue for the raw response.
     */
    const val MaximumBytes = 131072
    private val RootKeys = setOf("schema_version", "workout_receipt", "delivery_manifest")
    private val ReceiptKeys = setOf(
        "schema_version",
        "outcome",
        "accepted_point_count",
        "accepted_through_sequence",
        "server_received_at_ms",
        "server_committed_at_ms",
        "next_recommended_upload_ms",
    )

    fun decode(bytes: ByteArray): RunnerLocationUploadReceipt? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, RootKeys)) return null
        // The envelope must declare schema 2, while the nested receipt below must declare its own
        // schema 1.
        if (StrictJson.strictLong(root.opt("schema_version")) != 2L) return null

        val receipt = root.opt("workout_receipt") as? JSONObject ?: return null
        if (!StrictJson.exactKeys(receipt, ReceiptKeys)) return null
        if (StrictJson.strictLong(receipt.opt("schema_version")) != 1L) return null
        if (receipt.opt("outcome") != "DURABLY_ACCEPTED_RETRY_SAFE") return null
        // next_recommended_upload_ms must equal exactly 60000, but it is not copied into the
        // result.
        if (StrictJson.strictLong(receipt.opt("next_recommended_upload_ms")) != 60_000L) return null
        // Bounded to 1..500, so the later toInt() cannot overflow.
        val count = StrictJson.strictLong(receipt.opt("accepted_point_count"))?.takeIf { it in 1L..500L }
            ?: return null
        val through = StrictJson.strictLong(receipt.opt("accepted_through_sequence"))?.takeIf { it >= 1L }
            ?: return null
        val received = StrictJson.strictLong(receipt.opt("server_received_at_ms"))?.takeIf { it >= 0L }
            ?: return null
        // The committed time may equal the received time but not precede it; for example, received
        // 1000 with committed 999 decodes to null.
        val committed = StrictJson.strictLong(receipt.opt("server_committed_at_ms"))
            ?.takeIf { it >= received } ?: return null
        // A non-object delivery_manifest reaches the manifest decoder as null, and a null result
        // from that decoder rejects the whole receipt.
        val manifest = RunnerCheerDeliveryDecoder.manifest(root.opt("delivery_manifest") as? JSONObject)
            ?: return null
        if (committed < received) return null
        return RunnerLocationUploadReceipt(
            acceptedPointCount = count.toInt(),
            acceptedThroughSequence = through,
            serverReceivedAtMs = received,
            serverCommittedAtMs = committed,
            deliveryManifest = manifest,
        )
    }
}
