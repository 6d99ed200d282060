/*
 * Gets a drop credential for an event and an account. It checks the inputs, then returns a stored
 * credential that is still usable. Otherwise it asks the service using the session token, checks
 * the receipt, then saves and returns the new credential. The store is cleared when the service
 * rejects authorization or when invalidate is called.
 */
package com.privitec.racevibe.app

internal class RunnerDropCredentialIssuer(
    private val service: RunnerDropCredentialService,
    private val store: EncryptedRunnerDropCredentialStore,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    fun credential(
        eventId: String,
        accountRef: String,
        token: String,
    ): RunnerDropCredential {
        if (!RunnerCheerDeliveryPolicy.eventId(eventId) || !AccountIdentifier.isAccountRef(accountRef)) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.INVALID_BINDING)
        }
        if (!AccountIdentifier.isSessionToken(token)) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.INVALID_SESSION)
        }
        val now = nowMs()
        // A cached credential is returned without calling the service, so on this path the token
        // is only checked for its format.
        store.load(eventId, accountRef)?.takeIf { it.usable(eventId, accountRef, now) }?.let { return it }
        val receipt = try {
            service.issueDropCredential(eventId, token)
        } catch (failure: RunnerDropCredentialException) {
            if (failure.failure == RunnerDropCredentialFailure.AUTHORIZATION_REJECTED) {
                // Failures while clearing are swallowed, so the service's own failure is the one
                // rethrown.
                runCatching { store.clear() }
            }
            throw failure
        }
        // A receipt for another event is rejected, and so is an expiry equal to now.
        if (receipt.eventId != eventId || receipt.expiresAtMs <= now) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.RESPONSE_REJECTED)
        }
        val credential = RunnerDropCredential(
            eventId = eventId,
            accountRef = accountRef,
            runnerDropKey = receipt.runnerDropKey,
            expiresAtMs = receipt.expiresAtMs,
        )
        store.save(credential)
        return credential
    }

    fun invalidate() {
        runCatching { store.clear() }
    }
}
