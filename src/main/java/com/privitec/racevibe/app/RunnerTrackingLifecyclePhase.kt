/*
 * Lists the phases a runner tracking lifecycle can report, as a sealed set that a when can match
 * exhaustively.
 */
package com.privitec.racevibe.app

sealed interface RunnerTrackingLifecyclePhase {
    data object READY : RunnerTrackingLifecyclePhase
    data object STARTING : RunnerTrackingLifecyclePhase
    data object ACTIVE : RunnerTrackingLifecyclePhase
    data object FINAL_DRAIN_PENDING : RunnerTrackingLifecyclePhase
    data object COMPLETED : RunnerTrackingLifecyclePhase
    data class FINAL_DRAIN_INCOMPLETE(val acceptedThroughSequence: Long) : RunnerTrackingLifecyclePhase
    /**
     * The failure reason travels with the phase, using the separate failure type.
     */
    data class FAILED(val failure: RunnerTrackingLifecycleFailure) : RunnerTrackingLifecyclePhase
}
