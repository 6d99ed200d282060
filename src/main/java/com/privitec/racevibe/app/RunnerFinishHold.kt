/*
 * Counts down a finish confirmation hold over holdSeconds ticks. Each begin, confirm or cancel
 * bumps generation, and a tick carrying an older generation is ignored, so ticks left over from an
 * earlier hold cannot count down a new one. With the default of 3, successive ticks leave 2, then
 * 1, then return CONFIRMED, which clears the hold.
 */
package com.privitec.racevibe.app

class RunnerFinishHold(private val holdSeconds: Int = 3) {
    init { require(holdSeconds >= 1) }

    var remainingSeconds: Int? = null
        private set
    var generation: Long = 0L
        private set

    fun begin(): FinishHoldOutcome {
        if (remainingSeconds != null) return FinishHoldOutcome.IGNORED
        generation += 1L
        remainingSeconds = holdSeconds
        return FinishHoldOutcome.STARTED
    }

    fun tick(scheduledGeneration: Long): FinishHoldOutcome {
        if (scheduledGeneration != generation) return FinishHoldOutcome.IGNORED
        val current = remainingSeconds ?: return FinishHoldOutcome.IGNORED
        return if (current > 1) {
            remainingSeconds = current - 1
            FinishHoldOutcome.COUNTED_DOWN
        } else {
            generation += 1L
            remainingSeconds = null
            FinishHoldOutcome.CONFIRMED
        }
    }

    fun cancel(): FinishHoldOutcome {
        if (remainingSeconds == null) return FinishHoldOutcome.IGNORED
        generation += 1L
        remainingSeconds = null
        return FinishHoldOutcome.CANCELLED
    }
}
