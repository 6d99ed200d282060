package com.privitec.racevibe.app

/**
 * Keeps the server floor lease renewed while a push-to-talk press is held.
 * One instance per press: nothing carries over.
 */
class PttFloorLeaseHolder(
    private val clock: () -> Long,
    private val sleep: suspend (Long) -> Unit,
    private val stillHolding: () -> Boolean,
    private val renew: suspend () -> Long?,
) {
    /** Suspends until the hold ends. A press releasing before its lease is a normal [RELEASED]. */
    suspend fun hold(leaseExpiresAtMs: Long): PttFloorLeaseOutcome {
        var leaseExpiry = leaseExpiresAtMs
        // First wait renews 4 s before expiry, at least 500 ms: a lease ending 10_000 ms from now
        // waits 6_000 ms.
        sleep(PttFloorLeasePolicy.renewDelayMs(leaseExpiry, clock()))
        while (stillHolding()) {
            val renewed = renew()
            val delayMs = if (renewed != null) {
                leaseExpiry = renewed
                // A release during the renew call returns at once instead of sleeping another
                // interval.
                if (!stillHolding()) return PttFloorLeaseOutcome.RELEASED
                PttFloorLeasePolicy.renewDelayMs(leaseExpiry, clock())
            } else if (!PttFloorLeasePolicy.canRetryBefore(leaseExpiry, clock())) {
                // With 1_500 ms or less left, a retry would land after the lease lapses.
                return PttFloorLeaseOutcome.EXPIRED
            } else {
                // A single failed renewal does not end the hold while the lease
                // still has time left; retry shortly against the same deadline.
                PttFloorLeasePolicy.RetryDelayMs
            }
            sleep(delayMs)
        }
        // Also reached when the press ends before any renewal.
        return PttFloorLeaseOutcome.RELEASED
    }
}
