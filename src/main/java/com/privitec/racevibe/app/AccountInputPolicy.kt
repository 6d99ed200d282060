/*
 * Validates and normalizes account form input: email addresses, passwords, display names and
 * verification codes. Each string validator either returns a canonical form or null, and
 * validPassword returns a Boolean. The callers in this package pass these normalized values to the
 * service and compare them with each other. The rules use explicit ASCII and Hangul ranges rather
 * than locale-dependent character classes.
 */
package com.privitec.racevibe.app

import java.util.Locale

internal object AccountInputPolicy {
    fun email(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 254 || !value.all { it.code < 0x80 }) return null
        if (value.any { it.isISOControl() || it == ' ' }) return null
        val separator = value.indexOf('@')
        // A value of -1 (no '@') and a value of 0 (empty local part) are both caught by the <= 0
        // test.
        if (separator <= 0 || separator != value.lastIndexOf('@')) return null
        val local = value.substring(0, separator)
        val domain = value.substring(separator + 1)
        if (local.length > 64 ||
            local.startsWith('.') ||
            local.endsWith('.') ||
            local.contains("..") ||
            !local.all(::isAllowedEmailLocalCharacter)
        ) return null
        if (domain.isEmpty() || domain.length > 253) return null
        val labels = domain.split('.')
        if (labels.size < 2) return null
        labels.forEach { label ->
            if (label.isEmpty() || label.length > 63 ||
                label.startsWith('-') || label.endsWith('-') ||
                !label.all { it.isASCIILetterOrDigit() || it == '-' }
            ) return null
        }
        val topLevelDomain = labels.last()
        if (topLevelDomain.length < 2 || !topLevelDomain.all { it.isASCIILetter() }) return null
        return value.lowercase(Locale.ROOT)
    }

    fun validPassword(value: String): Boolean {
        // Counting code points makes a surrogate-pair emoji count as one toward the 10..128 range.
        val length = value.codePointCount(0, value.length)
        if (length !in 10..128) return false
        // The length check above guarantees index 0 exists. A password made of one repeated
        // character, such as "aaaaaaaaaa", is rejected.
        val firstCodePoint = value.codePointAt(0)
        return value.codePoints().anyMatch { it != firstCodePoint }
    }

    fun displayName(raw: String): String? {
        val trimmed = raw.trim(DisplayNameWhitespace::contains)
        if (trimmed.isEmpty()) return null
        // Runs of whitespace collapse to one space, so "  Kim \t Lee " becomes "Kim Lee". The
        // returns inside this inline builder exit displayName itself.
        val collapsed = buildString(16) {
            var previousWasWhitespace = false
            for (character in trimmed) {
                if (character in DisplayNameWhitespace) {
                    previousWasWhitespace = true
                } else {
                    if (previousWasWhitespace) append(' ')
                    if (!isAllowedDisplayNameCharacter(character)) return null
                    append(character)
                    // The length already includes any separating space appended above, so the
                    // 16-character cap counts spaces too.
                    if (length > 16) return null
                    previousWasWhitespace = false
                }
            }
        }
        // Names longer than seven characters must not consist of digits only.
        if (collapsed.length < 2 || (collapsed.length > 7 && collapsed.all { it in '0'..'9' })) return null
        return collapsed
    }

    fun verificationCode(raw: String): String? {
        // Spaces and hyphens are ignored, so "123-456" gives "123456". A seventh digit aborts at
        // once.
        val value = buildString(6) {
            for (character in raw) {
                when (character) {
                    ' ', '-' -> Unit
                    in '0'..'9' -> if (length == 6) return null else append(character)
                    else -> return null
                }
            }
        }
        return value.takeIf { it.length == 6 }
    }

    private fun isAllowedEmailLocalCharacter(character: Char): Boolean =
        character.isASCIILetterOrDigit() || character in "._%+-'"

    private fun Char.isASCIILetterOrDigit(): Boolean =
        isASCIILetter() || this in '0'..'9'

    private val DisplayNameWhitespace = setOf(' ', '\t', '\n', '\u000B', '\u000C', '\r')

    /**
     * Allows Hangul syllables, Hangul compatibility consonants and vowels, ASCII letters and
     * digits, '.', '_', '-' and space.
     */
    private fun isAllowedDisplayNameCharacter(character: Char): Boolean =
        character in '\uAC00'..'\uD7A3' ||
            character in '\u3131'..'\u314E' ||
            character in '\u314F'..'\u3163' ||
            character in 'A'..'Z' ||
            character in 'a'..'z' ||
            character in '0'..'9' ||
            character in ". _-" ||
            character == ' '

    private fun Char.isASCIILetter(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z'
}
