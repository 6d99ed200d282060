/*
 * Immutable value pairing a PTT live state and generation with optional floor, transmit timing,
 * recovery, fault and channel details.
 */
package com.privitec.racevibe.app

/**
 * Only state and generation have no defaults, yet generation may still be null.
 */
data class PttLiveSnapshot(
    val state: PttLiveState,
    val generation: Int?,
    val floor: PttFloorStatus = PttFloorStatus.UNKNOWN,
    val lastTransmit: PttTransmitTiming? = null,
    val recovery: PttRecovery? = null,
    val fault: PttLiveFault? = null,
    val transmittingSinceMs: Long? = null,
    val eventId: String? = null,
    val channelRef: String? = null,
    val speakerLabel: String? = null
)
