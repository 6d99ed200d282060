/*
 * Cleans up typed invitation codes over a 32-symbol alphabet. normalized is strict and gives the
 * canonical code or null. formattedInput tolerates bad input and gives a hyphenated display
 * string.
 */
package com.privitec.racevibe.app

import java.util.Locale

internal object EventInvitationCodePolicy {
    private const val Length = 16
    private val Alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toSet()

    fun normalized(raw: String): String? {
        val output = StringBuilder()
        raw.uppercase(Locale.ROOT).forEach { value ->
            when {
                value.isWhitespace() || value == '-' || value == '_' -> Unit
                value == 'O' -> output.append('0')
                value == 'I' || value == 'L' -> output.append('1')
                value in Alphabet -> output.append(value)
                else -> return null
            }
        }
        // "abcd-efgh-jkmn-pqrs" normalizes to "ABCDEFGHJKMNPQRS"; any other length returns null.
        return output.toString().takeIf { it.length == Length }
    }

    /**
     * Invalid characters are dropped instead of rejected, and the result is cut to 16 symbols in
     * groups of four, so "abcdoefg" becomes "ABCD-0EFG".
     */
    fun formattedInput(raw: String): String =
        raw.uppercase(Locale.ROOT)
            .fold(StringBuilder()) { output, value ->
                when {
                    value.isWhitespace() || value == '-' || value == '_' -> output
                    value == 'O' -> output.append('0')
                    value == 'I' || value == 'L' -> output.append('1')
                    value in Alphabet -> output.append(value)
                    else -> output
                }
            }
            .toString()
            .take(Length)
            .chunked(4)
            .joinToString("-")
}
