/*
 * Decides whether a lifecycle broadcast belongs to a tracking binding this process owns. It
 * returns the matching binding, or null when the account, lease or identity fields disagree.
 */
package com.privitec.racevibe.app

internal object RunnerLifecycleBroadcastPolicy {
    fun acceptedBinding(
        eventId: String,
        accountRef: String,
        sessionRef: String,
        sessionEpoch: String,
        authorizationRejected: Boolean,
        signedIn: AccountSessionState.SignedIn?,
        credentialLease: AccountSessionLease?,
        activeLease: AccountSessionLease?,
        requested: Set<RunnerLocationOutboxBinding>,
        persisted: RunnerLocationOutboxBinding? = null,
    ): RunnerLocationOutboxBinding? {
        // The broadcast's account must be the signed-in one. A null signed-in state rejects every
        // broadcast.
        if (signedIn?.summary?.accountRef != accountRef) return null
        // If building a lease from the broadcast's account and epoch throws, the broadcast is
        // rejected.
        val delivered = runCatching {
            AccountSessionLease(accountRef, sessionEpoch)
        }.getOrNull() ?: return null
        // A rejected authorization is matched against the credential's lease, otherwise against the active one.
        val owned =
            if (authorizationRejected) credentialLease == delivered
            else activeLease == delivered
        if (!owned) return null
        // A requested binding matching all four identity fields wins over the persisted one. With
        // no requested match, a matching persisted binding is the fallback; otherwise the result
        // is null.
        requested.firstOrNull {
            it.matches(eventId, accountRef, sessionRef, sessionEpoch)
        }?.let { return it }
        return persisted?.takeIf {
            it.matches(eventId, accountRef, sessionRef, sessionEpoch)
        }
    }

    private fun RunnerLocationOutboxBinding.matches(
        eventId: String,
        accountRef: String,
        sessionRef: String,
        sessionEpoch: String,
    ) = this.eventId == eventId &&
        this.accountRef == accountRef &&
        this.sessionRef == sessionRef &&
        this.sessionEpoch == sessionEpoch
}
