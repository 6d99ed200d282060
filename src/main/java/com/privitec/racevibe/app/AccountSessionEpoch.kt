/*
 * Generates session epochs as a fixed prefix plus 32 secure random bytes in unpadded URL-safe
 * Base64, always 43 characters, and checks values for that exact shape.
 */
package com.privitec.racevibe.app

import java.security.SecureRandom
import java.util.Base64

object AccountSessionEpoch {
    private val random = SecureRandom()
    private val Body = Regex("[0-9A-Za-z_-]{43}")

    fun generate(): String {
        val bytes = ByteArray(32).also(random::nextBytes)
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun isValid(value: String): Boolean =
        value.startsWith(PREFIX) && Body.matches(value.removePrefix(PREFIX))

    private const val PREFIX = "rvlease_"
}
