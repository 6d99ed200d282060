package com.privitec.racevibe.app

import java.util.UUID

object CheerMessagePolicy {
    /**
     * Returns the trimmed message, or null when it is empty, longer than 280 UTF-16 units or
     * holds a control character (a newline included). A returned value normalizes to itself.
     */
    fun normalize(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 280) return null
        if (value.any { it.isISOControl() }) return null
        return value
    }

    // The UUID without dashes adds 32 hex characters after the prefix.
    fun newClientRequestId(): String =
        "rvcid_${UUID.randomUUID().toString().replace("-", "")}"
}
