/*
 * Holds a session and its channel reference, plus two expiry times in milliseconds.
 */
package com.privitec.racevibe.app

data class PttOperationsActiveSession(
    val sessionRef: String,
    val channelRef: String,
    val expiresAtMs: Long,
    val maximumExpiresAtMs: Long
)
