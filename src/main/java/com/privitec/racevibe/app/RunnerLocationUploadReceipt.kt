/*
 * Carries the server's acknowledgement of an upload; its server timestamps and manifest are
 * optional.
 */
package com.privitec.racevibe.app

data class RunnerLocationUploadReceipt(
    val acceptedPointCount: Int,
    val acceptedThroughSequence: Long,
    val serverReceivedAtMs: Long? = null,
    val serverCommittedAtMs: Long? = null,
    val deliveryManifest: RunnerCheerDeliveryManifest? = null,
)
