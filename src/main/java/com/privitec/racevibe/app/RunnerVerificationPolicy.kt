/*
 * Checks trimmed bib and last-four input, returning the trimmed value or null; submission also
 * needs consent.
 */
package com.privitec.racevibe.app

object RunnerVerificationPolicy {
    /**
     * All-digit bibs need fewer than 8 digits: "1234567" passes, "12345678" fails.
     */
    fun bib(raw: String): String? = raw.trim().takeIf { value ->
        value.isNotEmpty() && value.length <= 16 && value.none { it.isISOControl() } &&
            (!value.all { it in '0'..'9' } || value.length < 8)
    }

    fun last4(raw: String): String? = raw.trim().takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }

    fun canSubmit(bib: String, last4: String, consent: Boolean): Boolean =
        bib(bib) != null && last4(last4) != null && consent
}
