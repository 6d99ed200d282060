/*
 * Validation helpers check supporter search text and prefixed references before use, and
 * compactTimeZoneLabel shortens a time zone name for display.
 */
package com.privitec.racevibe.app

/**
 * Other zones keep only the text after the last slash, with underscores turned into spaces, so
 * "America/New_York" becomes "New York".
 */
fun compactTimeZoneLabel(timeZone: String): String = when (timeZone) {
    "Asia/Seoul" -> "KST"
    else -> timeZone.substringAfterLast('/').replace('_', ' ')
}

fun validSupporterQuery(value: String): Boolean {
    val trimmed = value.trim()
    // Length is measured after trimming, so surrounding spaces don't count toward the 2 to 80
    // limit.
    return trimmed.length in 2..80 && trimmed.none { it.isISOControl() }
}

fun validPublicRef(value: String): Boolean =
    value.startsWith("rvpub_") && value.length in 20..96 && validId(value)

fun validCheerRef(value: String): Boolean =
    value.startsWith("rvcheer_") && value.length in 20..96 && validId(value)

fun validClientRequestId(value: String): Boolean =
    value.startsWith("rvcid_") && value.length in 20..96 && validId(value)

fun validEvent(value: String): Boolean = value.length in 3..40 && validId(value)

/**
 * isLetterOrDigit accepts Unicode letters and digits, not only ASCII, alongside '-' and '_'.
 */
internal fun validId(value: String): Boolean =
    value.isNotEmpty() && value.length <= 96 &&
        value.all { it.isLetterOrDigit() || it == '-' || it == '_' }
