/*
 * Turns a stored metrics snapshot, which may be absent, into a display value at a caller-supplied
 * clock time. project works out staleness from the last sample time and hides some tracking states
 * once stale. It then hands the commit time and the raw tracking state to transmission, whose
 * freshness ignores staleness. Both functions depend only on their arguments.
 */
package com.privitec.racevibe.app

data class RunnerRaceMetricsPresentation(
    val distanceMeters: Double?,
    val trackingState: RunnerRaceTrackingState?,
    val transmission: RunnerRaceTransmissionStatus,
    val stale: Boolean,
    val pendingSampleCount: Int = 0,
) {
    companion object {
        /**
         * Two minutes; a sample exactly this old still counts as fresh.
         */
        const val StaleAfterMs: Long = 120_000L
        /**
         * Ack ages are compared in whole seconds, not milliseconds.
         */
        const val FreshAckSeconds: Long = 90L
        const val DegradedAckSeconds: Long = 180L

        fun project(value: RunnerRaceMetricsSnapshot?, nowMs: Long): RunnerRaceMetricsPresentation {
            val lastSample = value?.lastSampleAtMs
            // A sample later than nowMs also counts as stale; e.g. a sample at 10_000 is fresh at
            // nowMs 130_000 and stale at 130_001.
            val stale = value == null ||
                lastSample == null ||
                nowMs < lastSample ||
                nowMs - lastSample > StaleAfterMs
            return RunnerRaceMetricsPresentation(
                distanceMeters = value?.distanceMeters,
                // Once stale, only states that still carry meaning without fresh samples are shown.
                trackingState = if (stale) {
                    value?.trackingState?.takeIf { state ->
                        state in setOf(
                            RunnerRaceTrackingState.WAITING_FOR_FIX,
                            RunnerRaceTrackingState.DEGRADED,
                            RunnerRaceTrackingState.OFFLINE_STORED,
                            RunnerRaceTrackingState.FINISHING,
                            RunnerRaceTrackingState.ERROR,
                        )
                    }
                } else {
                    // value is non-null here, since stale is true whenever value is null.
                    value.trackingState
                },
                transmission = transmission(
                    ackAtMs = value?.serverCommittedAtMs,
                    nowMs = nowMs,
                    trackingState = value?.trackingState,
                ),
                stale = stale,
                pendingSampleCount = value?.pendingSampleCount ?: 0,
            )
        }

        fun transmission(
            ackAtMs: Long?,
            nowMs: Long,
            trackingState: RunnerRaceTrackingState?,
        ): RunnerRaceTransmissionStatus {
            // Integer division truncates, and an ack later than nowMs gives null; e.g. an ack
            // 95_500 ms old gives 95.
            val age = ackAtMs
                ?.takeIf { nowMs >= it }
                ?.let { (nowMs - it) / 1_000L }
            val offline = trackingState == RunnerRaceTrackingState.OFFLINE_STORED
            val error = trackingState == RunnerRaceTrackingState.ERROR
            // ackAtMs is reported only when an age exists, so a future ack time is dropped.
            return RunnerRaceTransmissionStatus(
                freshness = when {
                    // Order matters: ERROR and acks older than 180 s override the offline state,
                    // and offline overrides a missing or recent ack.
                    error -> RunnerRaceTransmissionFreshness.CRITICAL
                    age != null && age > DegradedAckSeconds -> RunnerRaceTransmissionFreshness.CRITICAL
                    offline -> RunnerRaceTransmissionFreshness.DEGRADED
                    age == null -> RunnerRaceTransmissionFreshness.PENDING
                    // Only ages from 0 to 180 reach here, so 91 to 180 s fall through to DEGRADED.
                    age <= FreshAckSeconds -> RunnerRaceTransmissionFreshness.FRESH
                    else -> RunnerRaceTransmissionFreshness.DEGRADED
                },
                ackAgeSeconds = age,
                ackAtMs = ackAtMs.takeIf { age != null },
                offlineStored = offline,
                error = error,
            )
        }
    }
}
