/*
 * Builds the UTF-8 JSON body for a runner verification request by hand. Inputs are normalized
 * through RunnerVerificationPolicy, and the call throws IllegalArgumentException when either one
 * is invalid or consent is false, so callers should gate on canSubmit first. String values are
 * escaped by quote.
 */
package com.privitec.racevibe.app

object RunnerVerificationRequest {
    fun body(
        bib: String,
        last4: String,
        consent: Boolean,
        publicProgressVisibility: Boolean? = null,
    ): ByteArray {
        val normalizedBib = RunnerVerificationPolicy.bib(bib)
        val normalizedLast4 = RunnerVerificationPolicy.last4(last4)
        require(normalizedBib != null && normalizedLast4 != null) { "invalid runner verification input" }
        require(consent) { "runner verification requires consent" }
        // The optional public-progress flag travels in the same body as the
        // required consent and is omitted when not given.
        return buildString {
            append("{\"schema_version\":1,\"bib\":")
            append(quote(normalizedBib))
            append(",\"last4\":")
            append(quote(normalizedLast4))
            append(",\"consents\":{\"version\":")
            append(quote("2026-09-05-v3"))
            append(",\"event_participation_service\":true")
            if (publicProgressVisibility != null) {
                append(",\"public_progress_visibility\":")
                append(publicProgressVisibility)
            }
            append("}}")
        }.toByteArray(Charsets.UTF_8)
    }

    /**
     * Escapes only quotes and backslashes and passes other characters unchanged; the policy
     * already rejects control characters in bib, and last4 holds only digits.
     */
    private fun quote(value: String): String = buildString {
        append('"')
        value.forEach { character ->
            when (character) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> append(character)
            }
        }
        append('"')
    }
}
