/*
 * Holds one transmit's floor-grant, permission-wait and publish-call durations in milliseconds,
 * plus outcome flags.
 */
package com.privitec.racevibe.app

data class PttTransmitTiming(
    val floorGrantMs: Long,
    val permissionWaitMs: Long,
    val publishCallMs: Long,
    val published: Boolean,
    val permissionTimedOut: Boolean,
    val alreadyHadPermission: Boolean,
)
