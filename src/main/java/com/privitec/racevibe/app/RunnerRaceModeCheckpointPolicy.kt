package com.privitec.racevibe.app

import kotlin.math.roundToLong

/**
 * Authored next-checkpoint derivation for Race Mode. Pure data: event-authored
 * checkpoint order plus the read-only projection, no Android or map type.
 */
internal object RunnerRaceModeCheckpointPolicy {
    /** Smallest remaining distance the label ever shows. */
    const val MinimumDisplayedRemainingKm = 0.1

    /** Derive from the course passages. */
    fun next(
        checkpoints: List<PublicCoursePassage>?,
        progress: RunnerRaceCourseProgress?,
    ): RunnerRaceNextCheckpoint? =
        nextFromMarks(checkpoints?.map {
            RunnerRaceCheckpointMark(
                sequence = it.sequence,
                label = it.label,
                cumulativeKm = it.cumulativeKm,
                isStart = it.isStart,
                isFinish = it.isFinish,
            )
        }, progress)

    /**
     * Next checkpoint is the first non-start checkpoint, in sequence order, lying
     * strictly beyond the projection; none left beyond it → null.
     * No usable projection → the first authored checkpoint.
     */
    fun nextFromMarks(
        marks: List<RunnerRaceCheckpointMark>?,
        progress: RunnerRaceCourseProgress?,
    ): RunnerRaceNextCheckpoint? {
        // Start marks are dropped and order follows sequence, not cumulativeKm. A null or
        // start-only list gives null.
        val authored = marks.orEmpty().filterNot { it.isStart }.sortedBy { it.sequence }
        if (authored.isEmpty()) return null

        // A NaN, infinite or negative projection counts as none, so the first authored checkpoint
        // is returned with no remaining distance.
        val projectedKm = progress?.projectedKm?.takeIf { it.isFinite() && it >= 0.0 }
        val nextIndex = if (projectedKm != null) {
            // Strictly greater: a runner exactly on a checkpoint's km has passed it. If no mark
            // lies beyond, the result is null even though marks exist.
            authored.indexOfFirst { it.cumulativeKm > projectedKm }.takeIf { it >= 0 } ?: return null
        } else {
            0
        }
        val next = authored[nextIndex]

        // An unestablished projection still picks the next checkpoint but withholds the distance.
        val remainingKm = if (progress?.established == true && projectedKm != null) {
            maxOf(0.0, next.cumulativeKm - projectedKm)
        } else {
            null
        }
        // Only the immediately following mark in sequence, however far away.
        val following = authored.getOrNull(nextIndex + 1)
            ?.let { RunnerRaceFollowingCheckpoint(it.sequence, it.label, it.isFinish) }
        return RunnerRaceNextCheckpoint(
            sequence = next.sequence,
            label = next.label,
            isFinish = next.isFinish,
            remainingKm = remainingKm,
            following = following,
        )
    }

    /** Rounds to one decimal, clamped to at least [MinimumDisplayedRemainingKm]. */
    fun displayedRemainingKm(remainingKm: Double): Double =
        maxOf(
            MinimumDisplayedRemainingKm,
            (remainingKm * 10.0).roundToLong() / 10.0,
        )
}
