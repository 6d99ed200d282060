/*
 * Holds freshness, optional acknowledgement age and time, and offline-stored and error flags.
 */
package com.privitec.racevibe.app

data class RunnerRaceTransmissionStatus(
    val freshness: RunnerRaceTransmissionFreshness,
    val ackAgeSeconds: Long?,
    val ackAtMs: Long?,
    val offlineStored: Boolean,
    val error: Boolean
)
