package com.privitec.racevibe.app

import kotlin.ranges.coerceAtMost

/**
 * Adaptive polling cadence for refreshing floor state.
 *
 * The steady interval is [baseMs]. On failure it doubles toward [maxMs]; a
 * single success snaps it back to [baseMs].
 */
class PttFloorPollBackoff(
    private val baseMs: Long = DefaultBaseMs,
    private val maxMs: Long = DefaultMaxMs,
) {
    private var failures: Int = 0

    fun intervalMs(): Long {
        var interval = baseMs
        // With defaults, failures 1 to 4 give 4_000, 8_000, 16_000, then 30_000 (32_000 capped).
        repeat(failures) {
            if (interval < maxMs) interval += interval
        }
        return interval.coerceAtMost(maxMs)
    }

    fun onSuccess(): Long {
        failures = 0
        return intervalMs()
    }

    fun onFailure(): Long {
        // The count stops once the interval reaches maxMs, so it can't grow unbounded or overflow.
        if (intervalMs() < maxMs) failures++
        return intervalMs()
    }

    companion object {
        const val DefaultBaseMs = 2_000L
        const val DefaultMaxMs = 30_000L
    }
}
