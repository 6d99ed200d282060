package com.privitec.racevibe.app

/**
 * nextSampleAtMs and nextUploadAtMs carry the accepted periods, not instants.
 */
data class StaffDutyPresentation(
    val phase: StaffDutyPhase,
    val block: StaffDutyBlock?,
    val elapsedMs: Long?,
    val startedAtMs: Long?,
    val resumedAfterRelaunch: Boolean,
    val nextSampleAtMs: Int?,
    val nextUploadAtMs: Int?,
    val transmission: RunnerRaceTransmissionStatus?,
    val currentBatteryPercent: Int?,
    val startedBatteryPercent: Int?,
    val powerSaveActive: Boolean,
    val charging: Boolean,
    val elapsedOverOneDay: Boolean,
    val justFinished: Boolean,
)
