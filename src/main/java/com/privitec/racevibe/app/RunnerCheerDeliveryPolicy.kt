/*
 * Validation predicates for delivery values: opaque identifiers are 1 to 96 ASCII letters, digits,
 * hyphens or underscores, and prefixed references also need their prefix and at least 20
 * characters. The timestamp and name helpers take untyped input and return null instead of
 * throwing.
 */
package com.privitec.racevibe.app

import java.time.Instant

/**
 * Runner-facing delivery policy constants and value checks.
 */
object RunnerCheerDeliveryPolicy {
    const val DropKeyHeader = "x-racevibe-runner-drop-key"
    const val DropKeyPrefix = "rvdrop_"
    const val CursorPrefix = "rvcur_"
    const val CheerRefPrefix = "rvcheer_"
    const val MaximumItems = 8
    const val MaximumSenderNameLength = 40
    const val MaximumRevokedRefs = 64

    fun opaque(value: String, minimum: Int = 1, maximum: Int = 96): Boolean =
        value.length in minimum..maximum &&
            value.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it == '-' || it == '_' }

    /**
     * The length range includes the prefix, so a cheer reference needs at least 12 characters
     * after its 8-character prefix.
     */
    fun prefixed(value: String, prefix: String): Boolean = value.startsWith(prefix) && opaque(value, 20, 96)
    fun cheerRef(value: String): Boolean = prefixed(value, CheerRefPrefix)
    /**
     * Requires exactly 71 characters: the 7-character prefix, then 64 lowercase hex digits, so
     * uppercase hex fails.
     */
    fun dropKey(value: String): Boolean =
        value.length == 7 + 64 && value.startsWith(DropKeyPrefix) &&
            value.drop(7).all { it in '0'..'9' || it in 'a'..'f' }

    fun eventId(value: String): Boolean = opaque(value, 1, 96)

    fun timestamp(value: Any?): Long? {
        val s = value as? String ?: return null
        if (s.length > 40) return null
        return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() ?: return null
    }

    /** Trimmed display name, or null when blank, too long or containing control characters. */
    fun senderDisplayName(value: Any?): String? {
        val s = value as? String ?: return null
        val normalized = s.trim()
        if (normalized.isEmpty() || normalized.length > MaximumSenderNameLength) return null
        if (normalized.any { it.isISOControl() }) return null
        return normalized
    }
}
