/*
 * Persisted race metrics: distance, sample and server times, pending backlog and tracking state.
 */
package com.privitec.racevibe.app

data class RunnerRaceMetricsSnapshot(
    val distanceMeters: Double,
    val lastSampleAtMs: Long?,
    val serverReceivedAtMs: Long?,
    val serverCommittedAtMs: Long?,
    val pendingSampleCount: Int,
    val trackingState: RunnerRaceTrackingState,
    val updatedAtMs: Long,
)
