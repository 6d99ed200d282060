package com.privitec.racevibe.app

import java.security.MessageDigest

/**
 * Computes the SHA-256 digest of a course asset and counts the track points of a downloaded GPX.
 */
internal object RunnerCourseAssetIntegrity {
    /**
     * 64 lowercase hex characters; a byte of -1 is formatted as "ff".
     */
    fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") {
            "%02x".format(it)
        }

    fun trackPointCount(bytes: ByteArray): Int {
        val text = bytes.toString(Charsets.UTF_8)
        // Invalid UTF-8 decodes with replacement characters, so the re-encoded bytes differ.
        if (!text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) return 0
        // GPX containing DTD or entity declarations is rejected outright.
        if (text.contains("<!DOCTYPE", ignoreCase = true) ||
            text.contains("<!ENTITY", ignoreCase = true)
        ) return 0
        if (!text.contains("</gpx>", ignoreCase = true)) return 0
        var count = 0
        var index = 0
        while (true) {
            index = text.indexOf("<trkpt", index, ignoreCase = true)
            if (index < 0) return count
            val next = text.getOrNull(index + 6)
            // Counts "<trkpt" only when followed by '>' or whitespace, so "<trkptx" is skipped.
            if (next == '>' || next?.isWhitespace() == true) count += 1
            index += 6
        }
    }
}
