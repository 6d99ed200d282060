package com.privitec.racevibe.app

/** The schedule scope modes. */
sealed interface StaffDutyScheduleFilter {
    /** No filter. */
    data object All : StaffDutyScheduleFilter

    /** Only my rows. */
    data object Mine : StaffDutyScheduleFilter

    /** Rows of one group, matched by exact equality on [label]. */
    data class Group(val label: String) : StaffDutyScheduleFilter

    /** Rows awaiting action. */
    data object Pending : StaffDutyScheduleFilter
}
