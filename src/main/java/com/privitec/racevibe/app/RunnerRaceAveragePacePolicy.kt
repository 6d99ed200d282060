package com.privitec.racevibe.app

import java.util.Locale

/**
 * Computes the average pace per kilometre from a cumulative distance and elapsed time.
 *
 * The pace is unavailable when either input is missing, the elapsed time is not positive, the
 * distance is not finite or below [MinimumDistanceMeters], or the rounded pace is not positive or
 * exceeds [MaximumSecondsPerKilometre].
 */
object RunnerRaceAveragePacePolicy {
    const val MinimumDistanceMeters = 300.0
    /**
     * 5,999 seconds is 99:59, the largest pace whose minutes fit the two-digit field.
     */
    const val MaximumSecondsPerKilometre = 5_999
    const val UnavailableText = "--:--"

    fun averagePace(meters: Double?, elapsedMs: Long?): RunnerRaceAveragePace {
        if (meters == null || elapsedMs == null || elapsedMs <= 0 || !meters.isFinite() ||
            meters < MinimumDistanceMeters
        ) {
            return RunnerRaceAveragePace(UnavailableText, null)
        }
        val elapsedSeconds = elapsedMs / 1_000.0
        // Example: 1,500 m in 450,000 ms is 450 s over 1.5 km, which is 300 s/km and shows as
        // 05:00.
        val secondsPerKilometre = Math.rint(elapsedSeconds / (meters / 1_000.0))
        // Rounding can give zero when the elapsed time is very short.
        if (!secondsPerKilometre.isFinite() || secondsPerKilometre <= 0 ||
            secondsPerKilometre > MaximumSecondsPerKilometre
        ) {
            return RunnerRaceAveragePace(UnavailableText, null)
        }
        val kilometreSeconds = secondsPerKilometre.toInt()
        return RunnerRaceAveragePace(
            text = "%02d:%02d".format(Locale.ROOT, kilometreSeconds / 60, kilometreSeconds % 60),
            secondsPerKilometre = kilometreSeconds,
        )
    }
}
