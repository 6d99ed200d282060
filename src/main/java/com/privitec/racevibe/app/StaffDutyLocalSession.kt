package com.privitec.racevibe.app

/**
 * Values only; StaffDutySessionStore.valid decides what may be stored.
 */
data class StaffDutyLocalSession(
    val eventId: String,
    val sessionRef: String,
    val startedAtMs: Long,
    val sampleAfterMs: Int,
    val uploadAfterMs: Int,
    val startBatteryPercent: Int?,
    val resumed: Boolean,
)
