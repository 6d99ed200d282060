package com.privitec.racevibe.app

// Paces failed finish confirmation attempts: 15s, 30s, 60s, 2m, 4m, then a steady 5m.
object RunnerFinishRetrySchedule {
    const val FirstDelayMs: Long = 15_000L
    const val MaximumDelayMs: Long = 5 * 60_000L
    const val MaximumBackoffStep = 6

    // Delay before retry number `attempt` (1-based). Null for attempts below one.
    fun delayMs(attempt: Int): Long? {
        if (attempt < 1) return null
        // Attempts past six reuse step six: 15s shifted left by 5 is 480s, then clamped to 300s.
        val doubled = FirstDelayMs shl (minOf(attempt, MaximumBackoffStep) - 1)
        // A shift that wraps to a non-positive value is clamped to the ceiling.
        return if (doubled <= 0) MaximumDelayMs else minOf(doubled, MaximumDelayMs)
    }
}
