/*
 * Checks the shape of account references and tokens locally by their prefix and body pattern.
 */
package com.privitec.racevibe.app

object AccountIdentifier {
    private val LowercaseHex = Regex("[0-9a-f]{64}")
    /**
     * 43 characters is the unpadded base64url length of 32 bytes: 256 bits / 6 ≈ 42.7, rounded up.
     */
    private val UnpaddedBase64UrlBody = Regex("[0-9A-Za-z_-]{43}")

    fun isAccountRef(value: String): Boolean =
        value.startsWith("rvacct_") && LowercaseHex.matches(value.removePrefix("rvacct_"))

    fun isSessionToken(value: String): Boolean =
        value.startsWith("rvsess_") && UnpaddedBase64UrlBody.matches(value.removePrefix("rvsess_"))

    fun isSignupVerificationToken(value: String): Boolean =
        value.startsWith("rvsvt_") &&
            UnpaddedBase64UrlBody.matches(value.removePrefix("rvsvt_"))
}
