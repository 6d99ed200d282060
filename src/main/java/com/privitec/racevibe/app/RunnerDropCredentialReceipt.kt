/*
 * Carries an issued runner drop key with its event and expiry time.
 */
package com.privitec.racevibe.app

data class RunnerDropCredentialReceipt(val eventId: String, val runnerDropKey: String, val expiresAtMs: Long)
