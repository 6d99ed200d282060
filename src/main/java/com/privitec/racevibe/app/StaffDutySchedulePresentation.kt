/*
 * Holds one immutable snapshot of everything the duty schedule screen renders: loading state, the
 * last snapshot and any failure, the active filter, the derived rows and day buttons, and the
 * counts and flags that choose which empty or stale message applies.
 */
package com.privitec.racevibe.app

/**
 * Immutable read model for the staff duty schedule.
 */
data class StaffDutySchedulePresentation(
    val loading: Boolean,
    val snapshot: StaffDutyScheduleSnapshot?,
    val failure: StaffDutyScheduleFailure?,
    val filter: StaffDutyScheduleFilter,
    val groupLabels: List<String>,
    val rows: List<StaffDutyScheduleRow>,
    val nowCard: StaffDutyScheduleNowCard?,
    val receivedAtMs: Long?,
    val ageMs: Long?,
    val stale: Boolean,
    val confirmedEmpty: Boolean,
    val mineEmpty: Boolean,
    val mineCount: Int,
    val changed: Boolean,
    val dayButtons: List<StaffDutyScheduleDayButton>,
    val needle: String,
    val matchedBlockCount: Int,
    val pendingBlockCount: Int,
    val filteredEmpty: Boolean,
) {
    /**
     * This is false whenever a snapshot exists, even when a failure is set.
     */
    val failureIsFullScreen: Boolean get() = failure != null && snapshot == null
}
