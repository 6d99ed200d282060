/*
 * Normalizes the three staff claim inputs and validates them, returning the canonical form or
 * null. Login IDs are trimmed and uppercased, and need an SS- or V- prefix followed by 3 to 6
 * digits. Claim codes are folded into a 32-character alphabet and must end as either 10 characters
 * or exactly 6 digits. canSubmit is true only when all three inputs normalize.
 */
package com.privitec.racevibe.app

import java.util.Locale

object StaffClaimPolicy {
    const val CodeLength = 10
    const val NumericCodeLength = 6

    private const val Alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun staffLoginId(raw: String): String? {
        val folded = raw.trim().uppercase(Locale.ROOT)
        val number = when {
            folded.startsWith("SS-") -> folded.substring(3)
            folded.startsWith("V-") -> folded.substring(2)
            else -> return null
        }
        // Returns the whole ID with its prefix, e.g. " v-0042 " gives "V-0042".
        return folded.takeIf { number.length in 3..6 && number.all { it in '0'..'9' } }
    }

    fun last4(raw: String): String? {
        return raw.trim().takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }
    }

    fun canSubmit(staffLoginId: String, last4: String, claimCode: String): Boolean {
        return staffLoginId(staffLoginId) != null &&
            last4(last4) != null &&
            claimCode(claimCode) != null
    }

    /** Space, '-' and '_' are ignored; non-ASCII characters and characters outside the alphabet are rejected. */
    fun claimCode(raw: String): String? {
        val builder = StringBuilder(CodeLength)
        for (character in raw) {
            when {
                character == ' ' || character == '-' || character == '_' -> Unit
                character.code > 0x7f -> return null
                else -> {
                    // Look-alike letters fold to digits, so "o" becomes '0' and "l" becomes '1';
                    // "U" is not folded and is rejected.
                    val folded = when (character.uppercaseChar()) {
                        'O' -> '0'
                        'I', 'L' -> '1'
                        else -> character.uppercaseChar()
                    }
                    if (folded !in Alphabet) return null
                    builder.append(folded)
                    // Stops as soon as more than 10 characters are kept.
                    if (builder.length > CodeLength) return null
                }
            }
        }
        return builder.toString().takeIf(::accepted)
    }

    private fun accepted(folded: String): Boolean = when (folded.length) {
        // For example, "12-34 56" folds to "123456" and passes, but six letters fail.
        NumericCodeLength -> folded.all { it in '0'..'9' }
        CodeLength -> true
        else -> false
    }
}
