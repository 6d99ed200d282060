package com.privitec.racevibe.app

/**
 * sampleAfterMs and uploadAfterMs carry the accepted periods.
 */
data class StaffDutyPresentation(
    val phase: StaffDutyPhase,
    val block: StaffDutyBlock?,
    val elapsedMs: Long?,
    val startedAtMs: Long?,
    val resumedAfterRelaunch: Boolean,
    val sampleAfterMs: Int?,
    val uploadAfterMs: Int?,
    val transmission: RunnerRaceTransmissionStatus?,
    val currentBatteryPercent: Int?,
    val startedBatteryPercent: Int?,
    val powerSaveActive: Boolean,
    val charging: Boolean,
    val elapsedOverOneDay: Boolean,
    val justFinished: Boolean,
)
