/*
 * Holds a signed-in account's reference, token, profile fields and expiry, plus a session epoch
 * generated at construction unless passed in.
 */
package com.privitec.racevibe.app

data class AccountCredential(
    val accountRef: String,
    val token: String,
    val email: String,
    val displayName: String,
    val expiresAtMs: Long,
    val sessionEpoch: String = AccountSessionEpoch.generate(),
) {
    val summary: AccountSummary
        get() = AccountSummary(accountRef, email, displayName, expiresAtMs)

    /**
     * Keeps the token and email out of string output such as logs.
     */
    override fun toString(): String = "AccountCredential(<redacted>)"
}
