/*
 * Pairs a course id with a race status and a location status.
 */
package com.privitec.racevibe.app

data class StaffRunnerProgressRow(
    val courseId: String,
    val raceStatus: StaffRaceStatus,
    val locationStatus: StaffLocationStatus,
)
