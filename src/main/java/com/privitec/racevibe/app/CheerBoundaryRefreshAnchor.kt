/*
 * Converts the next availability boundary into a deadline on the injected elapsed clock and
 * reports the time left. clear() forces the next call to recompute.
 */
package com.privitec.racevibe.app

class CheerBoundaryRefreshAnchor(
    private val elapsedRealtimeMs: () -> Long
) {
    private var projection: CheerAvailability? = null
    private var deadlineElapsedMs: Long? = null

    fun remainingDelayMs(value: CheerAvailability): Long? {
        // An equal value keeps the stored deadline, so polling counts down instead of restarting.
        if (projection != value) {
            projection = value
            val relative = CheerAvailabilityPolicy.nextBoundaryDelayMs(value)
            // Saturate instead of overflowing when the boundary is very far away
            deadlineElapsedMs = relative?.let {
                val now = elapsedRealtimeMs().coerceAtLeast(0)
                if (it > Long.MAX_VALUE - now) Long.MAX_VALUE else now + it
            }
        }
        val deadline = deadlineElapsedMs ?: return null
        // A passed deadline returns 0, e.g. deadline 10000 at clock 12000.
        return (deadline - elapsedRealtimeMs()).coerceAtLeast(0)
    }

    fun clear() {
        projection = null
        deadlineElapsedMs = null
    }
}
