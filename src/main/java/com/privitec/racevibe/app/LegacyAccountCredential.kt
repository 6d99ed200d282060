/*
 * Immutable value holding an account reference, token, millisecond expiry, email and display name.
 */
package com.privitec.racevibe.app

internal data class LegacyAccountCredential(
    val accountRef: String,
    val token: String,
    val expiresAtMs: Long,
    val email: String,
    val displayName: String,
)
