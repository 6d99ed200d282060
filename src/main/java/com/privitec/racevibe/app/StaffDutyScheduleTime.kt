/*
 * Holds one labelled schedule time, with an optional instant and an optional use.
 */
package com.privitec.racevibe.app

data class StaffDutyScheduleTime(
    val kindLabel: String,
    val atMs: Long?,
    val useAs: StaffDutyScheduleTimeUse?,
)
