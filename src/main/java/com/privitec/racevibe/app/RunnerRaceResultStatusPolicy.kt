/*
 * Maps pending samples, tracking state and server confirmation to one status; the first matching
 * branch wins, so ERROR gives FAILED even with 3 pending samples.
 */
package com.privitec.racevibe.app

internal object RunnerRaceResultStatusPolicy {
    fun status(
        pendingSampleCount: Int,
        trackingState: RunnerRaceTrackingState,
        serverConfirmed: Boolean = true,
    ): RunnerRaceResultStatus = when {
        trackingState == RunnerRaceTrackingState.ERROR -> RunnerRaceResultStatus.FAILED
        pendingSampleCount > 0 -> RunnerRaceResultStatus.SENDING
        trackingState == RunnerRaceTrackingState.OFFLINE_STORED -> RunnerRaceResultStatus.SENDING
        // serverConfirmed defaults to true, so callers omitting it never get AWAITING_SERVER.
        !serverConfirmed -> RunnerRaceResultStatus.AWAITING_SERVER
        else -> RunnerRaceResultStatus.OK
    }
}
