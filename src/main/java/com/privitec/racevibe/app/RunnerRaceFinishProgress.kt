/*
 * Snapshot of finish-time upload progress: pending samples, accepted sequence and stall reason.
 */
package com.privitec.racevibe.app

data class RunnerRaceFinishProgress(
    val pendingSampleCount: Int,
    val acceptedThroughSequence: Long,
    val stall: RunnerRaceFinishStall
) {
    val hasNothingLeftToSend: Boolean get() = pendingSampleCount == 0
}
