/*
 * Holds account reference, email, display name and expiry time, without a session token.
 */
package com.privitec.racevibe.app

data class AccountSummary(
    val accountRef: String,
    val email: String,
    val displayName: String,
    val expiresAtMs: Long,
)
