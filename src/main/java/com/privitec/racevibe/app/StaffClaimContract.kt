/*
 * Builds the JSON request body for a staff claim and parses the server's receipt bytes into a
 * StaffClaimReceipt. request passes each input through StaffClaimPolicy, so the body carries
 * normalized values, and returns null if any input fails. receipt passes MaximumBytes to
 * StrictJson.objectValue and requires StrictJson.exactKeys to accept ReceiptKeys. It then checks
 * each field in turn and returns null on the first failure.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object StaffClaimContract {
    /**
     * Byte limit passed to StrictJson.objectValue when parsing a receipt.
     */
    const val MaximumBytes = 8 * 1024

    private val ReceiptKeys = setOf(
        "schema_version",
        "outcome",
        "event_slug",
        "role_class",
        "staff_login_id",
        "claimed_at_ms",
    )

    fun request(staffLoginId: String, claimCode: String, last4: String): ByteArray? {
        // For example, " ss-123 " is sent as "SS-123".
        val staff = StaffClaimPolicy.staffLoginId(staffLoginId) ?: return null
        val code = StaffClaimPolicy.claimCode(claimCode) ?: return null
        val digits = StaffClaimPolicy.last4(last4) ?: return null
        return JSONObject()
            .put("schema_version", 1)
            .put("staff_login_id", staff)
            .put("claim_code", code)
            .put("last4", digits)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun receipt(bytes: ByteArray): StaffClaimReceipt? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, ReceiptKeys) ||
            StrictJson.strictLong(json.opt("schema_version")) != 1L
        ) return null
        val outcome = (json.opt("outcome") as? String)
            ?.let(StaffClaimOutcome::fromWire) ?: return null
        val eventId = StrictJson.boundedString(json.opt("event_slug"), 3..40)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val role = (json.opt("role_class") as? String)
            ?.let(StaffRoleClass::fromWire) ?: return null
        val staffLoginId = StrictJson.boundedString(json.opt("staff_login_id"), 3..32)
            ?.let(StaffClaimPolicy::staffLoginId) ?: return null
        // The login prefix must match the role, so role STAFF with "V-123" is rejected.
        val validRole = when (role) {
            StaffRoleClass.STAFF -> staffLoginId.startsWith("SS-")
            StaffRoleClass.VOLUNTEER -> staffLoginId.startsWith("V-")
        }
        if (!validRole) return null
        val claimedAtMs = StrictJson.strictLong(json.opt("claimed_at_ms")) ?: return null
        // A zero or negative timestamp is rejected.
        if (claimedAtMs <= 0L) return null
        return StaffClaimReceipt(outcome, eventId, role, staffLoginId, claimedAtMs)
    }
}
