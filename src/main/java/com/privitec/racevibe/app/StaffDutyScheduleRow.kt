package com.privitec.racevibe.app

/** One flattened row in the timeline. */
sealed interface StaffDutyScheduleRow {
    /** Band marking the start of a local day. */
    data class DayBand(val dayStartMs: Long) : StaffDutyScheduleRow

    /** One block card with an optional anchor instant. */
    data class Card(
        val block: StaffDutyScheduleBlock,
        val anchorMs: Long?,
        val past: Boolean,
    ) : StaffDutyScheduleRow

    /** A timed boundary of a block, labelled with its kind and paired with its start. */
    data class EndMarker(
        val block: StaffDutyScheduleBlock,
        val atMs: Long,
        val kindLabel: String,
        val startAtMs: Long,
        val past: Boolean,
    ) : StaffDutyScheduleRow

    /** A section header with its row count. */
    data class SectionBand(
        val section: StaffDutyScheduleSection,
        val count: Int,
    ) : StaffDutyScheduleRow

    /** The current-time position. */
    data class NowLine(val nowMs: Long) : StaffDutyScheduleRow
}
