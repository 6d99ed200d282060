/*
 * Strictly decodes a staff-role JSON body into a StaffRoleSummary, returning null on any
 * deviation. The body must be an object within MaximumBytes with exactly the required keys, where
 * account_purge_ref is tolerated. It also needs schema version 1 and a slug equal to the expected
 * event. A role, a login id and a positive claim time must appear together, and without a role,
 * radio use must be false.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object StaffRoleDecoder {
    const val MaximumBytes = 8192

    private val RequiredKeys = setOf(
        "schema_version",
        "event_slug",
        "role_class",
        "staff_login_id",
        "claimed_at_ms",
        "can_use_radio",
    )
    private val IgnoredKeys = setOf("account_purge_ref")

    fun decode(bytes: ByteArray, expectedEventId: String): StaffRoleSummary? {
        if (!RunnerIdentityDecoder.validSlug(expectedEventId)) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, RequiredKeys, IgnoredKeys)) return null
        if (StrictJson.strictLong(root.opt("schema_version")) != 1L) return null
        val eventId = StrictJson.boundedString(root.opt("event_slug"), 3..40)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            ?: return null
        if (eventId != expectedEventId) return null
        val canUse = StrictJson.strictBoolean(root.opt("can_use_radio")) ?: return null
        val roleValue = root.opt("role_class")
        val role = when (roleValue) {
            JSONObject.NULL -> null
            is String -> StaffRoleClass.fromWire(roleValue) ?: return null
            else -> return null
        }
        val hasLogin = when (val login = root.opt("staff_login_id")) {
            JSONObject.NULL -> false
            is String -> {
                if (!validStaffLoginId(login, role)) return null
                true
            }
            else -> return null
        }
        // A claim time that is present must be a strict long above zero; 0 or a negative value
        // rejects the whole body.
        val hasClaim = when (val claim = root.opt("claimed_at_ms")) {
            JSONObject.NULL -> false
            else -> if ((StrictJson.strictLong(claim) ?: return null) <= 0L) return null else true
        }
        // Login id and claim time must be present exactly when a role is assigned.
        if (hasLogin != (role != null) || hasClaim != (role != null)) return null
        // A body that grants radio use without a role is rejected.
        if (role == null && canUse) return null
        return StaffRoleSummary(eventId, role, canUse)
    }

    /**
     * A login id has 3 to 32 characters of uppercase letters, digits and hyphens, with a prefix
     * set by the role: for example SS-12 for STAFF and V-7 for VOLUNTEER.
     */
    private fun validStaffLoginId(value: String, role: StaffRoleClass?): Boolean {
        if (role == null || value.length !in 3..32 || value != value.trim()) return false
        if (!value.all { it in 'A'..'Z' || it in '0'..'9' || it == '-' }) return false
        return when (role) {
            StaffRoleClass.STAFF -> value.startsWith("SS-")
            StaffRoleClass.VOLUNTEER -> value.startsWith("V-")
        }
    }
}
