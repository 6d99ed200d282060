package com.privitec.racevibe.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the PTT control-plane session valid for a connected channel.
 *
 * Each [acquire] opens a fresh session, then detaches the old media room and attaches
 * the new one. Acquisitions are serialised through a [Mutex], so parallel re-mints are
 * impossible.
 *
 * [maxAttempts] counts every acquisition attempt, whether or not it succeeded, until
 * [noteControlSuccess] resets the count. Once exhausted, the renewer gives up for good.
 */
class PttSessionRenewer(
    private val maxAttempts: Int = DefaultMaxAttempts,
    private val openSession: suspend () -> PttSessionCredentials,
    private val detachMedia: suspend () -> Unit,
    private val attachMedia: suspend (PttSessionCredentials) -> Unit,
    private val onStage: (PttRecovery) -> Unit = {},
) {
    private val mutex = Mutex()
    // Volatile so the token and credential getters can read it without taking the mutex.
    @Volatile
    private var held: PttSessionCredentials? = null
    private var unproductiveAcquires: Int = 0
    private var givenUp: PttLiveFault? = null

    /** The token the next floor request must carry — null while no session is held. */
    val sessionToken: String?
        get() = held?.sessionToken

    /** The credentials of the held session (its LiveKit room among them). */
    val credentials: PttSessionCredentials?
        get() = held

    /** The terminal fault the renewer gave up with, or null while it is still trying. */
    val terminalFault: PttLiveFault?
        get() = givenUp

    /**
     * Establishes or renews the session.
     *
     * [staleToken] is the token the denied request carried. If it no longer matches the
     * held token, a renewal already happened while the caller was in flight, and the
     * current session is returned without minting again.
     */
    suspend fun acquire(staleToken: String?): PttSessionAcquireOutcome =
        mutex.withLock {
            acquireLocked(staleToken)
        }

    /** A control call succeeded: reset the unproductive-acquire count. */
    fun noteControlSuccess() {
        // Runs outside the mutex and never clears a terminal fault.
        unproductiveAcquires = 0
    }

    /** Drops the held session. */
    fun forget() {
        // Neither detaches media nor resets the count; the next acquire mints afresh.
        held = null
    }

    private suspend fun acquireLocked(staleToken: String?): PttSessionAcquireOutcome {
        // givenUp is never cleared, so every later call returns the same terminal fault.
        givenUp?.let { return PttSessionAcquireOutcome.GivenUp(it) }

        val current = held
        // A null staleToken, or no held session, always leads to a fresh mint.
        if (staleToken != null && current != null && current.sessionToken != staleToken) {
            return PttSessionAcquireOutcome.AlreadyCurrent(current)
        }
        // Successful acquires also count, so with 4 attempts the fifth acquire without
        // noteControlSuccess gives up here.
        if (unproductiveAcquires >= maxAttempts) {
            return giveUp(PttLiveFault.RENEWAL_EXHAUSTED)
        }

        val attempt = unproductiveAcquires + 1
        onStage(PttRecovery(PttRecoveryStage.OPENING_SESSION, attempt, maxAttempts))

        val fresh =
            try {
                openSession()
            } catch (failure: CancellationException) {
                // Rethrown before the Exception catch so cancellation spends no attempt.
                throw failure
            } catch (failure: PttControlResponseException) {
                // A rejected credential is terminal; any other response fault spends an attempt.
                return when (PttControlFaultPolicy.disposition(failure.status, failure.code)) {
                    // A rejected credential ends renewal at once, whatever the count.
                    PttControlDisposition.CREDENTIAL_REJECTED -> giveUp(PttLiveFault.CONTROL_REJECTED)
                    else -> spend(PttLiveFault.CONTROL_ERROR)
                }
            } catch (_: PttControlTransportException) {
                // An unreachable control plane spends no attempt; the count is reported unchanged.
                return PttSessionAcquireOutcome.Retry(
                    PttLiveFault.CONTROL_UNREACHABLE,
                    unproductiveAcquires,
                )
            } catch (_: Exception) {
                return spend(PttLiveFault.CONTROL_ERROR)
            }

        // Drop the held session before swapping media rooms.
        held = null

        onStage(PttRecovery(PttRecoveryStage.REATTACHING_MEDIA, attempt, maxAttempts))
        try {
            // If detach or attach fails, held stays null and the fresh credentials are dropped.
            detachMedia()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return spend(PttLiveFault.MEDIA_ATTACH_FAILED)
        }
        try {
            attachMedia(fresh)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return spend(PttLiveFault.MEDIA_ATTACH_FAILED)
        }
        unproductiveAcquires += 1
        // Published only once the new room is attached.
        held = fresh
        return PttSessionAcquireOutcome.Acquired(fresh, attempt)
    }

    private fun spend(fault: PttLiveFault): PttSessionAcquireOutcome {
        unproductiveAcquires += 1
        // With 4 attempts, a third spend returns Retry and the fourth gives up, replacing the
        // specific fault with RENEWAL_EXHAUSTED.
        return if (unproductiveAcquires >= maxAttempts) {
            giveUp(PttLiveFault.RENEWAL_EXHAUSTED)
        } else {
            PttSessionAcquireOutcome.Retry(fault, unproductiveAcquires)
        }
    }

    private fun giveUp(fault: PttLiveFault): PttSessionAcquireOutcome {
        givenUp = fault
        return PttSessionAcquireOutcome.GivenUp(fault)
    }

    companion object {
        /** Acquisition attempts allowed before the renewer gives up. */
        const val DefaultMaxAttempts = 4
    }
}
