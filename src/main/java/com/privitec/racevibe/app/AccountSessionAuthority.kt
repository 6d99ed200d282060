package com.privitec.racevibe.app

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Fail-closed holder of the active account owner.
 *
 * The active lease is the only value that authorizes an owner-bound
 * operation, and every ownership boundary clears it under the write lock.
 * A separate request generation rejects a completion of a request that
 * started before the boundary, even when the replacement request belongs to
 * the same account.
 */
class AccountSessionAuthority(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    enum class CloseOutcome { CLEARED, OWNED_CLEAR_FAILED, OWNED_BOUNDARY_FAILED, NOT_OWNER }
    enum class RevokeOutcome { REVOKED, BOUNDARY_FAILED, NOT_OWNER }

    class RequestTicket(internal val generation: Long)

    // A fair lock lets writers that have queued go before later readers, so ownership boundaries
    // are not held off by a stream of withActive calls.
    private val lock = ReentrantReadWriteLock(true)
    // Bumped without the lock by cancelRequests and cancel, so its value can change while a
    // write-locked section is running.
    private val requestGeneration = AtomicLong()
    private var active: AccountSessionLease? = null

    /**
     * Starts one account-scoped request.  When [revokeActive] is true the
     * current owner is cleared as well.
     */
    fun beginRequest(revokeActive: Boolean = true): RequestTicket = lock.write {
        if (revokeActive) active = null
        RequestTicket(requestGeneration.incrementAndGet())
    }

    /** Invalidates every outstanding request. */
    fun cancelRequests() {
        requestGeneration.incrementAndGet()
    }

    /**
     * Cheap stale-request guard.  [completeRequest] still rechecks the
     * generation under the write lock.
     */
    fun isCurrent(ticket: RequestTicket): Boolean = lock.read {
        ticket.generation == requestGeneration.get()
    }

    fun cancel(ticket: RequestTicket) {
        // This only advances the generation if the ticket is still current, so cancelling an older
        // ticket never invalidates a newer request.
        requestGeneration.compareAndSet(ticket.generation, ticket.generation + 1)
    }

    /**
     * Persists and selects a credential atomically with request ownership.
     * If a newer boundary won while persisting, the persisted write is rolled
     * back and the credential is not activated.
     */
    fun completeRequest(
        ticket: RequestTicket,
        credential: AccountCredential,
        persist: () -> Unit,
        revokeAndClear: () -> Unit,
    ): Boolean = lock.write {
        if (ticket.generation != requestGeneration.get()) return@write false
        val lease = AccountSessionLease(credential.accountRef, credential.sessionEpoch)
        // Equal leases compare both accountRef and sessionEpoch, so re-completing the same owner
        // is allowed, but a different active owner blocks activation.
        if (active != null && active != lease) return@write false
        persist()
        // The generation is checked again because cancelRequests or cancel may have run during
        // persist without taking the lock.
        if (ticket.generation != requestGeneration.get()) {
            // A failed rollback is swallowed; the result is still false and the credential is not
            // activated.
            runCatching { revokeAndClear() }
            false
        } else {
            active = lease
            true
        }
    }

    /** Makes the given credential the active owner. */
    fun activate(credential: AccountCredential) = lock.write {
        active = AccountSessionLease(credential.accountRef, credential.sessionEpoch)
    }

    /** Clears the owner and invalidates outstanding requests. */
    fun revoke(): Long = lock.write {
        active = null
        requestGeneration.incrementAndGet()
    }

    /** Clears the owner and invalidates outstanding requests only if the owner is [expected]. */
    fun revoke(expected: AccountSessionLease): Boolean = lock.write {
        if (active != expected) return@write false
        active = null
        requestGeneration.incrementAndGet()
        true
    }

    /**
     * Clears and consumes the owner if it is [expected], then runs the purge.
     *
     * With no in-memory owner, the persisted credential must match [expected]
     * instead.  A known different owner is left untouched.
     */
    fun revokeAndPurge(
        expected: AccountSessionLease,
        credentialStore: AccountCredentialStore,
        purgeBoundary: () -> Unit,
    ): RevokeOutcome = lock.write {
        val currentOwner = active
        if (currentOwner != null && currentOwner != expected) {
            return@write RevokeOutcome.NOT_OWNER
        }
        if (currentOwner == null) {
            val persisted = try {
                credentialStore.load()
            } catch (_: AccountException) {
                null
            }
            // A missing or unreadable credential leaves persisted null, which never matches, so
            // the result is NOT_OWNER.
            if (persisted?.accountRef != expected.accountRef ||
                persisted.sessionEpoch != expected.sessionEpoch
            ) {
                return@write RevokeOutcome.NOT_OWNER
            }
        }
        active = null
        requestGeneration.incrementAndGet()
        runCatching(purgeBoundary).fold(
            onSuccess = { RevokeOutcome.REVOKED },
            onFailure = { RevokeOutcome.BOUNDARY_FAILED },
        )
    }

    /**
     * Atomically consumes the observed owner and clears only that exact epoch.
     */
    fun closeOwned(
        expected: AccountSessionLease,
        credentialStore: AccountCredentialStore,
        purgeBoundary: () -> Unit,
    ): CloseOutcome = lock.write {
        val currentOwner = active
        if (currentOwner != null && currentOwner != expected) {
            return@write CloseOutcome.NOT_OWNER
        }
        val persisted = try {
            credentialStore.loadForCleanup()
        } catch (_: AccountException) {
            // Here active may be null, and a null owner never equals expected, so only a known
            // in-memory owner is consumed.
            if (active != expected) return@write CloseOutcome.NOT_OWNER
            // Storage cannot be read; consume the in-memory owner and purge
            // anyway, reporting the clear as failed.
            active = null
            requestGeneration.incrementAndGet()
            // The purge result is ignored, because the outcome already reports the clear as
            // failed.
            runCatching(purgeBoundary)
            return@write CloseOutcome.OWNED_CLEAR_FAILED
        }
        if (persisted?.accountRef != expected.accountRef || persisted.sessionEpoch != expected.sessionEpoch) {
            return@write CloseOutcome.NOT_OWNER
        }
        // Consume ownership before clearing storage.
        active = null
        requestGeneration.incrementAndGet()
        // A failed storage clear does not skip the purge that follows.
        val cleared = try {
            credentialStore.revokeAndClear(expected)
            true
        } catch (_: AccountException) {
            false
        }
        val boundaryCleared = runCatching(purgeBoundary).isSuccess
        // A storage failure is reported ahead of a purge failure when both occur.
        when {
            !cleared -> CloseOutcome.OWNED_CLEAR_FAILED
            !boundaryCleared -> CloseOutcome.OWNED_BOUNDARY_FAILED
            else -> CloseOutcome.CLEARED
        }
    }

    /**
     * Clears the owner and runs the purge if [ticket] is current; returns
     * whether the ticket is still current afterwards.
     */
    fun purgeForRequest(
        ticket: RequestTicket,
        purgeBoundary: () -> Unit,
    ): Boolean = lock.write {
        if (ticket.generation != requestGeneration.get()) return@write false
        active = null
        // Unlike the other purges, an exception here propagates to the caller, and the lock is
        // still released.
        purgeBoundary()
        // This recheck catches cancellations that ran without the lock during the purge.
        ticket.generation == requestGeneration.get()
    }

    fun lease(): AccountSessionLease? = lock.read { active }

    /**
     * Runs [action] under the read lock with the stored credential when the
     * owner is [expected] and the credential matches it and has not expired;
     * otherwise returns null.
     */
    fun <T> withActive(
        expected: AccountSessionLease,
        credentialStore: AccountCredentialStore,
        action: (AccountCredential) -> T,
    ): T? = lock.read {
        if (active != expected) return@read null
        val credential = try {
            credentialStore.load()
        } catch (_: AccountException) {
            null
        }
        if (credential?.accountRef != expected.accountRef ||
            credential.sessionEpoch != expected.sessionEpoch ||
            credential.expiresAtMs <= nowMs()
        ) {
            return@read null
        }
        // The action holds the read lock, so it must not call a write-locked method: a read lock
        // cannot be upgraded, and the call would block forever.
        action(credential)
    }
}
