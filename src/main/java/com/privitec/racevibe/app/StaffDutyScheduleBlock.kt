package com.privitec.racevibe.app

/**
 * One shift/block of a day, grouped by its named post/role label.
 */
data class StaffDutyScheduleBlock(
    val blockRef: String,
    val groupLabel: String,
    /** Named start point/post. */
    val placeLabel: String,
    val courseLabel: String?,
    val shiftLabel: String?,
    val distanceLabel: String?,
    val note: String?,
    val timingMode: StaffDutyScheduleTimingMode,
    val times: List<StaffDutyScheduleTime>,
    val people: List<StaffDutySchedulePerson>,
) {
    /**
     * False when the block lists no people.
     */
    val mine: Boolean get() = people.any { it.isMe }

    /**
     * The first match wins if several times share a use; null when none does.
     */
    fun timeUsedAs(use: StaffDutyScheduleTimeUse): StaffDutyScheduleTime? =
        times.firstOrNull { it.useAs == use }

    /** Row timestamp: explicit anchor when present, otherwise the earliest known instant. */
    val anchorMs: Long?
        get() = timeUsedAs(StaffDutyScheduleTimeUse.ANCHOR)?.atMs
            ?: times.mapNotNull { it.atMs }.minOrNull()

    /**
     * Latest instant of any use; null when no time carries one.
     */
    val lastKnownMs: Long?
        get() = times.mapNotNull { it.atMs }.maxOrNull()
}
