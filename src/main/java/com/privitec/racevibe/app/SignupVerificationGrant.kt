package com.privitec.racevibe.app

/** Signup verification grant with a redacted representation. */
data class SignupVerificationGrant(
    val token: String,
    val expiresInMs: Long,
) {
    /**
     * Replaces the generated toString so the token never appears in logs or string output.
     */
    override fun toString(): String = "SignupVerificationGrant(<redacted>)"
}
