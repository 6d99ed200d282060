/*
 * Gathers a runner's role, course, location and race texts and states into one immutable value
 * with no behaviour of its own; as a data class it compares by value and is changed through copy.
 */
package com.privitec.racevibe.app

/**
 * Only roleStatus and raceActionState must be non-null; the other five parameters without defaults
 * may be null, and every later one can be omitted, with raceExitAvailable defaulting to true and
 * raceCheerBlockState to EMPTY.
 */
internal data class RunnerEventDetailPresentation(
    val roleStatus: String,
    val roleOrCourseAction: String?,
    val preparedCourseStatus: String?,
    val locationStatus: String?,
    val locationAction: String?,
    val raceActionState: RunnerRaceActionState,
    val raceStatus: String?,
    val raceStartedAtText: String? = null,
    val raceDistanceText: String? = null,
    val raceNextCheckpointText: String? = null,
    val raceTrackingText: String? = null,
    val raceBatteryText: String? = null,
    val raceEventName: String? = null,
    val raceCourseLabel: String? = null,
    val raceBib: String? = null,
    val raceNextCheckpointDistanceText: String? = null,
    val raceNextCheckpointFollowingText: String? = null,
    val raceAveragePace: RunnerRaceAveragePace? = null,
    val raceTransmission: RunnerRaceTransmissionLine? = null,
    val raceCheerBlockState: RunnerRaceCheerBlockState = RunnerRaceCheerBlockState.EMPTY,
    val raceExitAvailable: Boolean = true,
    val raceFinishProgress: RunnerRaceFinishProgress? = null,
    val raceResult: RunnerRaceResultPresentation? = null,
    val raceCourseChanged: Boolean = false,
    val raceCheerSummary: RunnerRaceCheerSummary? = null,
    val raceBlockedReason: String? = null,
) {
}
