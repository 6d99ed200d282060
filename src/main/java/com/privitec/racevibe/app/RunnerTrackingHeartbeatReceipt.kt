/*
 * When built by the contract's receipt parser, the sequence is non-negative and both times are
 * positive.
 */
package com.privitec.racevibe.app

data class RunnerTrackingHeartbeatReceipt(
    val outcome: RunnerTrackingHeartbeatOutcome,
    val sessionRef: String,
    val acceptedThroughSequence: Long,
    val serverReceivedAtMs: Long,
    val nextHeartbeatAfterMs: Long,
    val deliveryManifest: RunnerCheerDeliveryManifest,
)
