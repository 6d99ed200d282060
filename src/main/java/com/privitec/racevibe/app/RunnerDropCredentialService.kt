/*
 * Issues a drop credential receipt for an event and token, signalling failure with
 * RunnerDropCredentialException.
 */
package com.privitec.racevibe.app

fun interface RunnerDropCredentialService {
    @Throws(RunnerDropCredentialException::class)
    fun issueDropCredential(eventId: String, token: String): RunnerDropCredentialReceipt
}
