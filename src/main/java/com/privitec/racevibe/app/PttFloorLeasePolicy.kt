package com.privitec.racevibe.app

import kotlin.ranges.coerceAtLeast

/** Timing for renewing the server floor lease while a press is held. */
object PttFloorLeasePolicy {
    /** Renew this long before the current lease would lapse. */
    const val RenewLeadMs: Long = 4_000L

    /** Never spin tighter than this, even when a short lease is left. */
    const val MinRenewDelayMs: Long = 500L

    /** How long a single failed renewal waits before it is re-tried. */
    const val RetryDelayMs: Long = 1_500L

    /** How long to wait, from [nowMs], before the next renewal attempt. */
    fun renewDelayMs(leaseExpiresAtMs: Long, nowMs: Long): Long =
        (leaseExpiresAtMs - nowMs - RenewLeadMs).coerceAtLeast(MinRenewDelayMs)

    /**
     * Whether a renewal that just failed is still worth another attempt: only
     * while more than [RetryDelayMs] of the lease remains.
     */
    fun canRetryBefore(leaseExpiresAtMs: Long, nowMs: Long): Boolean =
        leaseExpiresAtMs - nowMs > RetryDelayMs
}
