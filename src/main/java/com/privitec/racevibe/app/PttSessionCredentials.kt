package com.privitec.racevibe.app

/** The session credentials acquired from the backend. The LiveKit token is the secret. */
data class PttSessionCredentials(
    val sessionToken: String,
    val liveKitUrl: String,
    val liveKitToken: String,
    /** When the LiveKit token's grants expire; null when unknown. */
    val expiresAtMs: Long? = null,
    /** The opaque session reference; null when not known. Never a credential. */
    val sessionRef: String? = null,
    /** Whether this participant holds the speak right; defaults to `true`. */
    val canSpeak: Boolean = true,
)
