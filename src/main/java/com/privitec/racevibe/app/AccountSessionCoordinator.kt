/*
 * Drives the account session through restore, login, signup, profile update, logout, deletion,
 * invalidation and password reset, on top of an AccountSessionAuthority that holds the active
 * lease and the request generation. Each sign-in path takes a request ticket, calls the service,
 * purges the boundary under that ticket and then commits through completeRequest, so a request
 * that loses to a newer boundary never becomes the owner and its fresh token is logged out
 * remotely. The coordinator keeps its own credential and state, which can fall behind the
 * authority, so owner-bound work goes back through withActive or a lease comparison. Each closing
 * path goes through closeBoundary and maps its CloseOutcome to a state the same way.
 */
package com.privitec.racevibe.app

/**
 * Builds the key that the authority compares against, from accountRef and sessionEpoch only; the
 * lease constructor throws IllegalArgumentException if either part is malformed.
 */
private fun AccountCredential.lease(): AccountSessionLease =
    AccountSessionLease(accountRef = accountRef, sessionEpoch = sessionEpoch)

class AccountSessionCoordinator(
    private val service: AccountService,
    private val credentials: AccountCredentialStore,
    private val boundaryPurger: AccountBoundaryPurger,
    private val authority: AccountSessionAuthority = RaceVibeAccountSessionAuthority.instance,
) {
    // The credential this coordinator believes it owns; it may be kept after a failure while state
    // is Failed, and it may no longer match the authority's active lease.
    private var credential: AccountCredential? = null
    // Replaced by each restore, login, signup and password reset start; only cancelPendingRequests
    // clears it.
    private var ownedTicket: AccountSessionAuthority.RequestTicket? = null

    var state: AccountSessionState = AccountSessionState.Restoring
        private set
    // Overwritten on every closeBoundary or purgeForRequest call, so it reflects only the most
    // recent purge attempt.
    var boundaryCleanupIncomplete: Boolean = false
        private set

    fun restore(): AccountSessionState {
        // Passing false starts a new generation but leaves any active owner in place while the
        // stored session is checked.
        val requestTicket = authority.beginRequest(false)
        ownedTicket = requestTicket
        state = AccountSessionState.Restoring
        val loaded = try {
            credentials.load()
        } catch (error: AccountException) {
            credential = null
            // A migration marker that cannot be read counts as pending.
            val hasPendingLegacy = runCatching {
                credentials.hasPendingLegacyMigration()
            }.getOrDefault(true)
            // With a migration still pending, nothing is purged or cleaned, and the ticket is
            // cancelled so no later completion for it can commit.
            if (hasPendingLegacy) {
                // cancel advances the generation only if this ticket is still current, so it never
                // invalidates a newer request.
                authority.cancel(requestTicket)
                state = AccountSessionState.Failed(
                    AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE,
                    persistedSessionRetained = true,
                )
                return state
            }
            // Without a pending migration the unreadable credential counts as gone: the boundary
            // is purged under the ticket and revoked storage is cleaned up.
            val purged = purgeForRequest(requestTicket)
            val cleaned = runCatching { credentials.cleanupRevoked() }.getOrDefault(false)
            // Purged and cleaned gives SignedOut; purged but not cleaned gives the load failure
            // with the session retained; not purged gives SERVICE_UNAVAILABLE, retained only if
            // cleanup also failed.
            val failureState = if (purged && cleaned) {
                AccountSessionState.SignedOut
            } else {
                AccountSessionState.Failed(
                    if (purged) error.failure else AccountFailure.SERVICE_UNAVAILABLE,
                    persistedSessionRetained = !cleaned,
                )
            }
            state = failureState
            return failureState
        }
        if (loaded == null) {
            credential = null
            // Nothing is stored, so a failed purge reports SERVICE_UNAVAILABLE with nothing
            // retained.
            val cleared = purgeForRequest(requestTicket)
            state =
                if (cleared) AccountSessionState.SignedOut
                else AccountSessionState.Failed(
                    AccountFailure.SERVICE_UNAVAILABLE,
                    persistedSessionRetained = false,
                )
            return state
        }
        // The migration check runs before any network call; if it throws, the stored credential is
        // kept in memory and no purge runs.
        val pendingLegacy = try {
            credentials.hasPendingLegacyMigration()
        } catch (_: AccountException) {
            authority.cancel(requestTicket)
            // Kept in memory although state is Failed, so currentCredentialLease still returns
            // null until a later sign-in state.
            credential = loaded
            state = AccountSessionState.Failed(
                AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE,
                persistedSessionRetained = true,
            )
            return state
        }
        state = try {
            val current = service.currentSession(loaded.token)
            // Another request may have started during the network call; a stale ticket restores
            // the loaded credential and reports INVALID_SESSION.
            if (!authority.isCurrent(requestTicket)) return staleRequest(loaded)
            // The thrown RESPONSE_REJECTED reaches the catch below, where it closes the stored
            // session exactly as INVALID_SESSION does.
            if (current.accountRef != loaded.accountRef) {
                throw AccountException(AccountFailure.RESPONSE_REJECTED)
            }
            // Profile fields and expiry come from the server, while the token and sessionEpoch
            // stay local, so the lease is unchanged by the refresh.
            val refreshed = AccountCredential(
                accountRef = current.accountRef,
                token = loaded.token,
                email = current.email,
                displayName = current.displayName,
                expiresAtMs = current.expiresAtMs,
                sessionEpoch = loaded.sessionEpoch,
            )
            // Set before the commit; if the commit loses, staleRequest puts the loaded credential
            // back.
            credential = refreshed
            // Persists and activates under the authority's write lock; false if the ticket went
            // stale or a different owner is already active.
            if (!authority.completeRequest(
                    requestTicket,
                    refreshed,
                    persist = { credentials.save(refreshed) },
                    revokeAndClear = { credentials.revokeAndClear(refreshed.lease()) },
                )
            ) {
                return staleRequest(loaded)
            }
            // On a failed migration the credential stays in memory and state is Failed, although
            // the helper may already have revoked the lease.
            if (pendingLegacy && !completeLegacyMigrationAfterCommit(refreshed)) {
                credential = refreshed
                state = AccountSessionState.Failed(
                    AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE,
                    persistedSessionRetained = true,
                )
                return state
            }
            AccountSessionState.SignedIn(current)
        } catch (error: AccountException) {
            // With a pending migration nothing was committed, so every failure keeps the stored
            // session and only the ticket is cancelled.
            if (pendingLegacy) {
                authority.cancel(requestTicket)
                credential = loaded
                AccountSessionState.Failed(error.failure, persistedSessionRetained = true)
            } else if (
                error.failure == AccountFailure.INVALID_SESSION ||
                error.failure == AccountFailure.RESPONSE_REJECTED
            ) {
                if (!authority.isCurrent(requestTicket)) return staleRequest(loaded)
                // closeOwned clears only when no other owner is active and the persisted
                // credential has this accountRef and epoch.
                when (closeBoundary(AccountSessionLease(loaded.accountRef, loaded.sessionEpoch))) {
                    AccountSessionAuthority.CloseOutcome.CLEARED -> {
                        credential = null
                        AccountSessionState.SignedOut
                    }

                    // NOT_OWNER means another owner or a different persisted credential, so the
                    // loaded credential is treated as stale.
                    AccountSessionAuthority.CloseOutcome.NOT_OWNER -> return staleRequest(loaded)
                    AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                        credential = loaded
                        cleanupFailure(credentialRetained = true)
                    }

                    // Storage was cleared and only the purge failed, so the credential is dropped
                    // from memory.
                    AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                        credential = null
                        cleanupFailure(credentialRetained = false)
                    }
                }
            } else {
                // Other failures, such as an unreachable service, keep the credential in memory
                // and report the session as retained.
                credential = loaded
                AccountSessionState.Failed(error.failure, persistedSessionRetained = true)
            }
        }
        return state
    }

    fun login(email: String, password: String): AccountSessionState {
        // The default beginRequest revokes the current owner at once, so owner-bound calls fail
        // for the whole login.
        val requestTicket = authority.beginRequest()
        ownedTicket = requestTicket
        val previous = try {
            // previous is the rollback value; a load failure aborts before any network call and
            // reports the session as retained.
            credential ?: credentials.load()
        } catch (error: AccountException) {
            state = AccountSessionState.Failed(error.failure, persistedSessionRetained = true)
            return state
        }
        state = try {
            val authenticated = service.login(email, password)
            // Purges under the ticket; false when the ticket went stale or the purger threw, and
            // then the new token is logged out remotely, ignoring errors.
            if (!purgeForRequest(requestTicket)) {
                runCatching { service.logout(authenticated.token) }
                credential = previous
                state = AccountSessionState.Failed(
                    AccountFailure.SERVICE_UNAVAILABLE,
                    persistedSessionRetained = previous != null,
                )
                return state
            }
            // If persisting throws, the new token is logged out remotely and the error reaches the
            // outer catch, which restores previous.
            val committed = try {
                authority.completeRequest(
                    requestTicket,
                    authenticated,
                    persist = { credentials.save(authenticated) },
                    revokeAndClear = { credentials.revokeAndClear(authenticated.lease()) },
                )
            } catch (error: AccountException) {
                runCatching { service.logout(authenticated.token) }
                throw error
            }
            // A stale ticket or a different active owner refused the commit, reported as
            // INVALID_SESSION.
            if (!committed) {
                runCatching { service.logout(authenticated.token) }
                credential = previous
                state = AccountSessionState.Failed(
                    AccountFailure.INVALID_SESSION,
                    persistedSessionRetained = previous != null,
                )
                return state
            }
            // The helper also returns false when the active lease changed after the commit.
            if (!completeLegacyMigrationAfterCommit(authenticated)) {
                credential = authenticated
                state = storageFailure(retained = true)
                return state
            }
            credential = authenticated
            AccountSessionState.SignedIn(authenticated.summary)
        } catch (error: AccountException) {
            credential = previous
            AccountSessionState.Failed(error.failure, persistedSessionRetained = previous != null)
        }
        return state
    }

    // Follows the same steps as login, with service.signup in place of service.login, including
    // the remote logout and rollback to previous at each failure point.
    fun signup(
        email: String,
        password: String,
        displayName: String,
        consents: SignupConsentAnswers,
        verificationToken: String?,
    ): AccountSessionState {
        val requestTicket = authority.beginRequest()
        ownedTicket = requestTicket
        val previous = try {
            credential ?: credentials.load()
        } catch (error: AccountException) {
            state = AccountSessionState.Failed(error.failure, persistedSessionRetained = true)
            return state
        }
        state = try {
            val signedUp = service.signup(
                email = email,
                password = password,
                displayName = displayName,
                consents = consents,
                verificationToken = verificationToken,
            )
            if (!purgeForRequest(requestTicket)) {
                runCatching { service.logout(signedUp.token) }
                credential = previous
                state = AccountSessionState.Failed(
                    AccountFailure.SERVICE_UNAVAILABLE,
                    persistedSessionRetained = previous != null,
                )
                return state
            }
            val committed = try {
                authority.completeRequest(
                    requestTicket,
                    signedUp,
                    persist = { credentials.save(signedUp) },
                    revokeAndClear = { credentials.revokeAndClear(signedUp.lease()) },
                )
            } catch (error: AccountException) {
                runCatching { service.logout(signedUp.token) }
                throw error
            }
            if (!committed) {
                runCatching { service.logout(signedUp.token) }
                credential = previous
                state = AccountSessionState.Failed(
                    AccountFailure.INVALID_SESSION,
                    persistedSessionRetained = previous != null,
                )
                return state
            }
            if (!completeLegacyMigrationAfterCommit(signedUp)) {
                credential = signedUp
                state = storageFailure(retained = true)
                return state
            }
            credential = signedUp
            AccountSessionState.SignedIn(signedUp.summary)
        } catch (error: AccountException) {
            credential = previous
            AccountSessionState.Failed(error.failure, persistedSessionRetained = previous != null)
        }
        return state
    }

    fun updateDisplayName(displayName: String): AccountActionOutcome {
        // Needs both an in-memory credential and a SignedIn state; the lease is built from the
        // in-memory credential.
        val previous = credential ?: return AccountActionOutcome.Failed(AccountFailure.INVALID_SESSION)
        if (state !is AccountSessionState.SignedIn) {
            return AccountActionOutcome.Failed(AccountFailure.INVALID_SESSION)
        }
        return try {
            val lease = AccountSessionLease(previous.accountRef, previous.sessionEpoch)
            // withActive holds the authority's read lock for the whole service call, so no
            // write-locked boundary can start until it returns.
            val updated = authority.withActive(lease, credentials) { stored ->
                val summary = service.updateDisplayName(displayName, stored.token)
                // Thrown inside withActive, this reaches the catch below and is returned as
                // RESPONSE_REJECTED without closing the session.
                if (summary.accountRef != stored.accountRef) {
                    throw AccountException(AccountFailure.RESPONSE_REJECTED)
                }
                val updated = AccountCredential(
                    accountRef = summary.accountRef,
                    token = stored.token,
                    email = summary.email,
                    displayName = summary.displayName,
                    expiresAtMs = summary.expiresAtMs,
                    sessionEpoch = stored.sessionEpoch,
                )
                // A failed save is swallowed, so memory and state advance even if storage still
                // holds the old profile.
                runCatching { credentials.save(updated) }
                credential = updated
                state = AccountSessionState.SignedIn(updated.summary)
                updated
            } ?: return AccountActionOutcome.Failed(AccountFailure.INVALID_SESSION)
            credential = updated
            AccountActionOutcome.Success
        } catch (error: AccountException) {
            // Only a server INVALID_SESSION closes the local boundary.
            if (error.failure == AccountFailure.INVALID_SESSION) invalidate()
            AccountActionOutcome.Failed(error.failure)
        }
    }

    fun logout(): AccountSessionState {
        val owned = credential ?: return staleCleanupRequest()
        val lease = AccountSessionLease(owned.accountRef, owned.sessionEpoch)
        val active = authority.lease()
        // A different active owner makes this a stale cleanup; a null owner falls through, and
        // closeOwned then matches on the persisted credential.
        if (active?.let { it != lease } == true) {
            return staleCleanupRequest()
        }
        if (active == lease) {
            // Remote logout runs only while this lease is active; errors and a null result are
            // ignored.
            runCatching { authority.withActive(lease, credentials) { service.logout(it.token) } }
        }
        state = when (closeBoundary(lease)) {
            AccountSessionAuthority.CloseOutcome.CLEARED -> {
                credential = null
                AccountSessionState.SignedOut
            }

            AccountSessionAuthority.CloseOutcome.NOT_OWNER -> staleCleanupRequest()
            AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                credential = owned
                cleanupFailure(credentialRetained = true)
            }

            AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                credential = null
                cleanupFailure(credentialRetained = false)
            }
        }
        return state
    }

    fun deleteAccount(): AccountDeletionOutcome {
        val owned = credential
        if (owned == null) {
            // With no credential, deletion counts as already signed out only if state is SignedOut
            // and the authority has no owner.
            return if (state == AccountSessionState.SignedOut && authority.lease() == null) {
                AccountDeletionOutcome.SignedOut
            } else {
                AccountDeletionOutcome.Failed(AccountFailure.INVALID_SESSION)
            }
        }
        val lease = AccountSessionLease(owned.accountRef, owned.sessionEpoch)
        // Unlike logout, deletion requires the authority's active lease to equal this one before
        // anything is sent.
        if (authority.lease() != lease) {
            return AccountDeletionOutcome.Failed(AccountFailure.INVALID_SESSION)
        }
        return try {
            // The lambda always returns true, so null here can only mean withActive refused to run
            // it.
            val deleted = authority.withActive(lease, credentials) { stored ->
                service.deleteAccount(stored.token)
                true
            } ?: return AccountDeletionOutcome.Failed(AccountFailure.INVALID_SESSION)
            if (!deleted) return AccountDeletionOutcome.Failed(AccountFailure.INVALID_SESSION)
            // The server accepted the deletion, so the local boundary is closed and its outcome
            // decides the result.
            state = when (closeBoundary(lease)) {
                AccountSessionAuthority.CloseOutcome.CLEARED -> {
                    credential = null
                    AccountSessionState.SignedOut
                }

                AccountSessionAuthority.CloseOutcome.NOT_OWNER -> staleCleanupRequest()
                AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                    credential = owned
                    cleanupFailure(credentialRetained = true)
                }

                AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                    credential = null
                    cleanupFailure(credentialRetained = false)
                }
            }
            // SignedOut maps to Deleted, and Failed maps to CleanupFailed with its failure and
            // retention flag.
            when (val failed = state) {
                AccountSessionState.SignedOut -> AccountDeletionOutcome.Deleted
                is AccountSessionState.Failed -> AccountDeletionOutcome.CleanupFailed(
                    failed.failure,
                    failed.persistedSessionRetained,
                )

                else -> AccountDeletionOutcome.Failed(AccountFailure.INVALID_SESSION)
            }
        } catch (error: AccountException) {
            // The server rejected the session, so it is closed locally; the result is SignedOut
            // rather than Deleted because deletion was not confirmed.
            if (error.failure == AccountFailure.INVALID_SESSION) {
                state = when (closeBoundary(lease)) {
                    AccountSessionAuthority.CloseOutcome.CLEARED -> {
                        credential = null
                        AccountSessionState.SignedOut
                    }

                    AccountSessionAuthority.CloseOutcome.NOT_OWNER -> staleCleanupRequest()
                    AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                        credential = owned
                        cleanupFailure(credentialRetained = true)
                    }

                    AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                        credential = null
                        cleanupFailure(credentialRetained = false)
                    }
                }
                if (state == AccountSessionState.SignedOut) {
                    AccountDeletionOutcome.SignedOut
                } else {
                    // Every branch of the close mapping above yields SignedOut or Failed, so the
                    // cast holds.
                    AccountDeletionOutcome.Failed((state as AccountSessionState.Failed).failure)
                }
            } else {
                AccountDeletionOutcome.Failed(error.failure)
            }
        }
    }

    fun invalidate(): AccountSessionState {
        // Closes whatever lease the in-memory credential has, whatever the state, and makes no
        // remote call.
        val owned = credential ?: return staleCleanupRequest()
        state = when (closeBoundary(AccountSessionLease(owned.accountRef, owned.sessionEpoch))) {
            AccountSessionAuthority.CloseOutcome.CLEARED -> {
                credential = null
                AccountSessionState.SignedOut
            }

            AccountSessionAuthority.CloseOutcome.NOT_OWNER -> staleCleanupRequest()
            AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                credential = owned
                cleanupFailure(credentialRetained = true)
            }

            AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                credential = null
                cleanupFailure(credentialRetained = false)
            }
        }
        return state
    }

    fun beginPasswordResetBoundary(): AccountSessionAuthority.RequestTicket {
        // Passing false invalidates outstanding requests but leaves the owner active until the
        // reset completes.
        val ticket = authority.beginRequest(false)
        ownedTicket = ticket
        return ticket
    }

    fun completePasswordResetBoundary(ticket: AccountSessionAuthority.RequestTicket): AccountSessionState {
        // A request started after this ticket wins, and the reset is reported as a stale cleanup.
        if (!authority.isCurrent(ticket)) return staleCleanupRequest()
        val owned = credential
        if (owned != null) {
            state = when (closeBoundary(AccountSessionLease(owned.accountRef, owned.sessionEpoch))) {
                AccountSessionAuthority.CloseOutcome.CLEARED -> {
                    credential = null
                    AccountSessionState.SignedOut
                }

                AccountSessionAuthority.CloseOutcome.NOT_OWNER -> staleCleanupRequest()
                AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED -> {
                    credential = owned
                    cleanupFailure(credentialRetained = true)
                }

                AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED -> {
                    credential = null
                    cleanupFailure(credentialRetained = false)
                }
            }
            return state
        }
        // With no credential in memory, only the boundary is purged; a failed purge or lost ticket
        // gives SERVICE_UNAVAILABLE with nothing retained.
        state = if (purgeForRequest(ticket)) {
            AccountSessionState.SignedOut
        } else {
            cleanupFailure(credentialRetained = false)
        }
        return state
    }

    fun authenticatedToken(): String? {
        // Null unless state is SignedIn, the authority owner matches, and the stored credential
        // matches and has not expired.
        return currentCredentialLease()?.let { expected ->
            authority.withActive(expected, credentials) { it.token }
        }
    }

    fun activeLease(): AccountSessionLease? {
        val expected = currentCredentialLease() ?: return null
        val activeLease = authority.lease()
        // Returns a lease only when the coordinator's view and the authority's owner agree.
        return if (activeLease == expected) activeLease else null
    }

    // Null in every state but SignedIn, even when a credential is still held after a failure.
    fun currentCredentialLease(): AccountSessionLease? = credential
        ?.takeIf { state is AccountSessionState.SignedIn }
        ?.let { AccountSessionLease(it.accountRef, it.sessionEpoch) }

    fun <T> withActiveLease(expected: AccountSessionLease, action: (AccountCredential) -> T): T? {
        if (state !is AccountSessionState.SignedIn || currentCredentialLease() != expected) return null
        // withActive checks again under the read lock, because the authority can change after the
        // checks above.
        return authority.withActive(expected, credentials, action)
    }

    fun cancelPendingRequests() {
        // cancel advances the generation only if this ticket is still the newest, so a newer
        // request is not disturbed.
        ownedTicket?.let(authority::cancel)
        ownedTicket = null
    }

    private fun clearCredential(): Boolean = runCatching { credentials.clear() }.isSuccess

    private fun purgeBoundary(): Boolean {
        val cleared = runCatching { boundaryPurger.purge() }.isSuccess
        boundaryCleanupIncomplete = !cleared
        return cleared
    }

    private fun closeBoundary(expected: AccountSessionLease): AccountSessionAuthority.CloseOutcome {
        // The flag is true only for the two owned failures; for example, NOT_OWNER sets it false
        // even if an earlier purge had failed.
        val outcome = authority.closeOwned(expected, credentials) { boundaryPurger.purge() }
        boundaryCleanupIncomplete =
            outcome == AccountSessionAuthority.CloseOutcome.OWNED_CLEAR_FAILED ||
                outcome == AccountSessionAuthority.CloseOutcome.OWNED_BOUNDARY_FAILED
        return outcome
    }

    private fun purgeForRequest(ticket: AccountSessionAuthority.RequestTicket): Boolean {
        // The authority does not catch a purger exception here, so runCatching maps it to false,
        // just like a stale ticket.
        val cleared = runCatching { authority.purgeForRequest(ticket) { boundaryPurger.purge() } }.getOrDefault(false)
        boundaryCleanupIncomplete = !cleared
        return cleared
    }

    // Migration runs only if still pending; the result is false when the active lease changed
    // after the commit, but the lease is revoked only when storage throws.
    private fun completeLegacyMigrationAfterCommit(value: AccountCredential): Boolean = try {
        if (credentials.hasPendingLegacyMigration()) credentials.completePendingLegacyMigration(value)
        authority.lease() == value.lease()
    } catch (_: AccountException) {
        // revoke(expected) clears the owner only if it is still this exact lease.
        authority.revoke(value.lease())
        false
    }

    private fun storageFailure(retained: Boolean) = AccountSessionState.Failed(
        AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE,
        persistedSessionRetained = retained,
    )

    // A retained credential means storage could not be cleared (CREDENTIAL_STORAGE_UNAVAILABLE);
    // otherwise only the purge failed (SERVICE_UNAVAILABLE).
    private fun cleanupFailure(credentialRetained: Boolean) = AccountSessionState.Failed(
        if (credentialRetained) {
            AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE
        } else {
            AccountFailure.SERVICE_UNAVAILABLE
        },
        persistedSessionRetained = credentialRetained,
    )

    // Puts the credential seen at the start back into memory and reports INVALID_SESSION with the
    // session retained.
    private fun staleRequest(previous: AccountCredential): AccountSessionState {
        credential = previous
        state = AccountSessionState.Failed(
            AccountFailure.INVALID_SESSION,
            persistedSessionRetained = true,
        )
        return state
    }

    // Leaves credential untouched; the retained flag reflects whether memory still holds one.
    private fun staleCleanupRequest(): AccountSessionState {
        state = AccountSessionState.Failed(
            AccountFailure.INVALID_SESSION,
            persistedSessionRetained = credential != null,
        )
        return state
    }
}
