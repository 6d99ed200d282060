/*
 * Maps a service lifecycle outcome to a tracking lifecycle phase, returning null only when a
 * drain-incomplete outcome lacks a usable sequence.
 */
package com.privitec.racevibe.app

object RunnerServiceLifecycleResultPolicy {
    fun phase(
        outcome: RunnerServiceLifecycleOutcome,
        acceptedThroughSequence: Long?,
    ): RunnerTrackingLifecyclePhase? = when (outcome) {
        RunnerServiceLifecycleOutcome.ACTIVE_RESUMABLE -> RunnerTrackingLifecyclePhase.ACTIVE
        // A null or negative sequence yields null; for example 12 gives
        // FINAL_DRAIN_INCOMPLETE(12), while -1 gives null.
        RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE ->
            acceptedThroughSequence?.takeIf { it >= 0L }?.let(
                RunnerTrackingLifecyclePhase::FINAL_DRAIN_INCOMPLETE,
            )
        RunnerServiceLifecycleOutcome.COMPLETED -> RunnerTrackingLifecyclePhase.COMPLETED
        // Terminal failure and authorization rejection both become the same SERVICE_UNAVAILABLE
        // failure.
        RunnerServiceLifecycleOutcome.TERMINAL_FAILURE,
        RunnerServiceLifecycleOutcome.AUTHORIZATION_REJECTED,
            -> RunnerTrackingLifecyclePhase.FAILED(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
    }
}
