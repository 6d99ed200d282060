package com.privitec.racevibe.app

/** Signup form value with a redacted representation. */
data class SignupDraft(
    val email: String,
    val password: String,
    val displayName: String,
    val confirmation: String,
    val consents: SignupConsentAnswers,
) {
    /**
     * Replaces the generated toString so the password and other fields stay out of logs.
     */
    override fun toString(): String = "SignupDraft(<redacted>)"
}
