/*
 * Builds heartbeat request bodies as UTF-8 JSON and turns server replies into typed receipts,
 * returning null whenever an input or reply fails a check. A reply must carry schema version 1 at
 * both the root and the receipt level, name the expected session in state ACTIVE, and hold a
 * manifest that RunnerCheerDeliveryDecoder accepts. disposition maps an HTTP failure status to the
 * caller's reaction.
 */
package com.privitec.racevibe.app

import org.json.JSONObject
import java.util.UUID

object RunnerTrackingHeartbeatContract {
    const val SchemaVersion = 1L
    const val MaximumBytes = 32 * 1024

    /**
     * Anchored at both ends, so the whole id must be 16 to 96 letters, digits, underscores or
     * hyphens.
     */
    private val RequestIdShape = Regex("^[A-Za-z0-9_-]{16,96}$")
    private val RootKeys = setOf("schema_version", "heartbeat_receipt", "delivery_manifest")
    private val ReceiptKeys = setOf(
        "schema_version", "outcome", "session_ref", "state", "accepted_through_sequence",
        "server_received_at_ms", "next_heartbeat_after_ms",
    )

    fun validRequestId(value: String): Boolean = RequestIdShape.matches(value)

    /**
     * Yields "heartbeat-" (10 characters) plus the 32 hex digits of the dashless UUID, 42
     * characters in all, so the result passes validRequestId.
     */
    fun newRequestId(): String = "heartbeat-${UUID.randomUUID().toString().replace("-", "")}"

    fun request(
        clientRequestId: String,
        observedAtMs: Long,
        locationAvailable: Boolean,
        absenceReason: RunnerLocationAbsenceReason?,
        pendingSampleCount: Int,
        deliveryAck: JSONObject? = null,
    ): ByteArray? {
        // Bad input yields null instead of a body; pendingSampleCount may be 0 through 100000
        // inclusive.
        if (!validRequestId(clientRequestId) || observedAtMs <= 0 || pendingSampleCount !in 0..100_000) return null
        // An absence reason is required exactly when no location is available.
        if (locationAvailable == (absenceReason != null)) return null
        // Null optionals are written as JSON null, so every key is always present.
        return JSONObject()
            .put("schema_version", SchemaVersion)
            .put("client_request_id", clientRequestId)
            .put("observed_at_ms", observedAtMs)
            .put("location_available", locationAvailable)
            .put("location_absence_reason", absenceReason?.name ?: JSONObject.NULL)
            .put("pending_sample_count", pendingSampleCount)
            .put("delivery_ack", deliveryAck ?: JSONObject.NULL)
            .toString().toByteArray(Charsets.UTF_8)
    }

    fun receipt(bytes: ByteArray, expectedSessionRef: String): RunnerTrackingHeartbeatReceipt? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, RootKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion
        ) return null
        val receipt = root.opt("heartbeat_receipt") as? JSONObject ?: return null
        // session_ref is compared by plain equality with the String, so a non-string or different
        // value rejects the receipt.
        if (!StrictJson.exactKeys(receipt, ReceiptKeys) ||
            StrictJson.strictLong(receipt.opt("schema_version")) != SchemaVersion ||
            receipt.opt("session_ref") != expectedSessionRef ||
            receipt.opt("state") != "ACTIVE"
        ) return null
        val outcome = when (receipt.opt("outcome")) {
            "RECORDED" -> RunnerTrackingHeartbeatOutcome.RECORDED
            "REPLAY" -> RunnerTrackingHeartbeatOutcome.REPLAY
            else -> return null
        }
        // The sequence may be zero, but both timestamps below must be positive.
        val through = StrictJson.strictLong(receipt.opt("accepted_through_sequence"))?.takeIf { it >= 0 } ?: return null
        val received = StrictJson.strictLong(receipt.opt("server_received_at_ms"))?.takeIf { it > 0 } ?: return null
        val next = StrictJson.strictLong(receipt.opt("next_heartbeat_after_ms"))?.takeIf { it > 0 } ?: return null
        val manifest = RunnerCheerDeliveryDecoder.manifest(root.opt("delivery_manifest") as? JSONObject) ?: return null
        // sessionRef comes from expectedSessionRef, which the check above has already matched to
        // the reply.
        return RunnerTrackingHeartbeatReceipt(
            outcome, expectedSessionRef, through, received, next, manifest,
        )
    }

    fun disposition(status: Int, errorCode: String?): RunnerTrackingHeartbeatDisposition {
        return when {
            // A 409 with any other or a null error code falls through to ABSORB, while 401 and 403
            // ignore the code.
            status == 409 && errorCode == "tracking_session_not_active" ->
                RunnerTrackingHeartbeatDisposition.SESSION_NOT_ACTIVE
            status == 401 || status == 403 ->
                RunnerTrackingHeartbeatDisposition.INVALID_SESSION
            else ->
                RunnerTrackingHeartbeatDisposition.ABSORB
        }
    }
}
