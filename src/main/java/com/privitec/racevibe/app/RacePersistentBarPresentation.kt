/*
 * Maps a tracking phase and an optional transmission status to what the persistent race bar
 * displays: a status, a dot severity, whether elapsed time freezes, and a freshness value. The
 * companion's make chooses the case. For the ACTIVE phase, it delegates the freshness-to-severity
 * conversion to dot. Some phases produce no bar.
 */
package com.privitec.racevibe.app

/**
 * Immutable interpretation of one runner lifecycle phase and one transmission
 * status for the persistent race bar.
 */
data class RacePersistentBarPresentation(
    val status: RacePersistentBarStatus,
    val dot: RacePersistentBarDot,
    val freezesElapsed: Boolean,
    val transmission: RunnerRaceTransmissionFreshness?,
) {
    companion object {
        /**
         * Only ACTIVE with a non-null transmission carries freshness through. Every other branch
         * sets it to null.
         */
        fun make(
            phase: RunnerTrackingLifecyclePhase?,
            transmission: RunnerRaceTransmissionStatus?,
        ): RacePersistentBarPresentation? = when (phase) {
            RunnerTrackingLifecyclePhase.STARTING -> RacePersistentBarPresentation(
                RacePersistentBarStatus.RACING,
                RacePersistentBarDot.MUTED,
                false,
                null,
            )
            // When there is no transmission status, ACTIVE looks exactly like STARTING: racing
            // with a muted dot.
            RunnerTrackingLifecyclePhase.ACTIVE -> if (transmission == null) {
                RacePersistentBarPresentation(
                    RacePersistentBarStatus.RACING,
                    RacePersistentBarDot.MUTED,
                    false,
                    null,
                )
            } else if (transmission.error) {
                // The error check runs first, so a status with both error and offlineStored set
                // yields NEEDS_ATTENTION with a DANGER dot, whatever its freshness.
                RacePersistentBarPresentation(
                    RacePersistentBarStatus.NEEDS_ATTENTION,
                    RacePersistentBarDot.DANGER,
                    false,
                    transmission.freshness,
                )
            } else if (transmission.offlineStored) {
                // The dot still follows freshness here. For example, DEGRADED freshness gives
                // STORED_ON_DEVICE with a WARN dot.
                RacePersistentBarPresentation(
                    RacePersistentBarStatus.STORED_ON_DEVICE,
                    dot(transmission.freshness),
                    false,
                    transmission.freshness,
                )
            } else {
                RacePersistentBarPresentation(
                    RacePersistentBarStatus.RACING,
                    dot(transmission.freshness),
                    false,
                    transmission.freshness,
                )
            }
            // Both drain phases are the only case that sets freezesElapsed to true.
            RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING,
            is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE,
            -> RacePersistentBarPresentation(
                RacePersistentBarStatus.FINISHING,
                RacePersistentBarDot.MUTED,
                true,
                null,
            )
            is RunnerTrackingLifecyclePhase.FAILED -> RacePersistentBarPresentation(
                RacePersistentBarStatus.NEEDS_ATTENTION,
                RacePersistentBarDot.DANGER,
                false,
                null,
            )
            // Returning null tells the caller there is no bar presentation for these phases or for
            // a missing phase.
            RunnerTrackingLifecyclePhase.COMPLETED,
            RunnerTrackingLifecyclePhase.READY,
            null,
            -> null
        }

        /**
         * PENDING maps to MUTED, the same dot used for STARTING. CRITICAL maps to DANGER, matching
         * the error case.
         */
        fun dot(
            freshness: RunnerRaceTransmissionFreshness,
        ): RacePersistentBarDot = when (freshness) {
            RunnerRaceTransmissionFreshness.PENDING -> RacePersistentBarDot.MUTED
            RunnerRaceTransmissionFreshness.FRESH -> RacePersistentBarDot.OK
            RunnerRaceTransmissionFreshness.DEGRADED -> RacePersistentBarDot.WARN
            RunnerRaceTransmissionFreshness.CRITICAL -> RacePersistentBarDot.DANGER
        }
    }
}
