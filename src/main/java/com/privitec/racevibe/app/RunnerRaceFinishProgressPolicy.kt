/*
 * Maps a free-text failure detail onto a stall category, and says whether that category still
 * allows retrying.
 */
package com.privitec.racevibe.app

object RunnerRaceFinishProgressPolicy {
    fun stall(detail: String?): RunnerRaceFinishStall {
        // A null detail becomes empty and maps to UNKNOWN, and uppercasing makes every match
        // case-insensitive.
        val normalized = detail.orEmpty().uppercase()
        return when {
            normalized.isEmpty() -> RunnerRaceFinishStall.UNKNOWN
            // The checks run in order, so the broad IO test below never claims INVALID_SESSION or
            // AUTHORIZATION, though both contain IO.
            normalized.contains("INVALID_SESSION") ||
                normalized.contains("AUTHORIZATION") -> RunnerRaceFinishStall.SIGN_IN_REQUIRED
            normalized.contains("FINAL_DRAIN_INCOMPLETE") ->
                RunnerRaceFinishStall.SERVER_WAITING
            // Example: the detail "read timeout" becomes "READ TIMEOUT" and yields UNREACHABLE.
            normalized.contains("SERVICE_UNAVAILABLE") ||
                normalized.contains("EXCEPTION") ||
                normalized.contains("TIMEOUT") ||
                normalized.contains("IO") -> RunnerRaceFinishStall.UNREACHABLE
            else -> RunnerRaceFinishStall.UNKNOWN
        }
    }

    /**
     * Only SIGN_IN_REQUIRED blocks a retry.
     */
    fun permitsRetry(stall: RunnerRaceFinishStall): Boolean =
        stall != RunnerRaceFinishStall.SIGN_IN_REQUIRED
}
