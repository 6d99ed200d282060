/*
 * Holds a strict three-part numeric version ordered by major, then minor, then patch. parse
 * accepts only plain digit parts without leading zeros and returns null for anything else.
 */
package com.privitec.racevibe.app

import kotlin.comparisons.compareValuesBy

internal data class SemanticVersion(
    val major: Long,
    val minor: Long,
    val patch: Long,
) : Comparable<SemanticVersion> {
    override fun compareTo(other: SemanticVersion): Int = compareValuesBy(
        this,
        other,
        SemanticVersion::major,
        SemanticVersion::minor,
        SemanticVersion::patch,
    )

    companion object {
        fun parse(raw: String): SemanticVersion? {
            val parts = raw.split('.')
            if (parts.size != 3) {
                return null
            }
            val numbers = parts.map { part ->
                if (part.isEmpty() || (part.length > 1 && part.startsWith('0')) || !part.all(Char::isDigit)) {
                    return null
                }
                // A part too large for a Long also yields null.
                part.toLongOrNull() ?: return null
            }
            return SemanticVersion(numbers[0], numbers[1], numbers[2])
        }
    }
}
