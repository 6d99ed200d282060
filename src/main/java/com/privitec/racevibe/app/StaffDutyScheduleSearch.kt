package com.privitec.racevibe.app

import java.time.ZoneId

/** Pure search and calendar helpers for the published duty schedule. */
object StaffDutyScheduleSearch {

    /** Trim and case-fold a user query. */
    fun normalise(query: String): String = query.trim().lowercase()

    /**
     * The needle must already be folded by normalise. An empty needle or an unnamed person never
     * matches, so a duty label alone cannot match a pending slot.
     */
    fun matchesPerson(person: StaffDutySchedulePerson, needle: String): Boolean {
        if (needle.isEmpty()) return false
        val name = person.personName ?: return false
        if (name.lowercase().contains(needle)) return true
        return person.dutyLabel?.lowercase()?.contains(needle) == true
    }

    /** Does a block match the folded [needle]? Empty matches all. */
    fun matches(block: StaffDutyScheduleBlock, needle: String): Boolean {
        if (needle.isEmpty()) return true
        if (block.placeLabel.lowercase().contains(needle)) return true
        return block.people.any { matchesPerson(it, needle) }
    }

    /** Count of blocks matching [needle]; zero for an empty needle. */
    fun matchedBlockCount(blocks: List<StaffDutyScheduleBlock>, needle: String): Int =
        if (needle.isEmpty()) 0 else blocks.count { matches(it, needle) }

    /** Count of blocks with at least one person not yet named. */
    fun pendingBlockCount(blocks: List<StaffDutyScheduleBlock>): Int =
        blocks.count { block -> block.people.any { it.personName == null } }

    /**
     * The local-date days a block genuinely spans. Instants and interval
     * endpoints count independently, so a 23:50-00:10 period spans two
     * calendar days. Untimed blocks span no days.
     */
    fun spannedDays(block: StaffDutyScheduleBlock, zone: ZoneId): Set<Long> {
        if (block.timingMode == StaffDutyScheduleTimingMode.UNTIMED) return emptySet()
        val pointInstants = block.times.mapNotNull { it.atMs }
        // Only interval endpoints count, so days strictly between them are left out: a person
        // spanning three days yields the first and last only.
        val personEdges = block.people.flatMap { listOfNotNull(it.fromAtMs, it.toAtMs) }
        return (pointInstants + personEdges)
            .map { StaffDutySchedulePolicy.localDay(it, zone) }
            .toSet()
    }

    /**
     * Calendar pills for every day spanned by any block, sorted, flagging
     * days with visible blocks, the selected day and today.
     */
    fun dayButtons(
        all: List<StaffDutyScheduleBlock>,
        visible: List<StaffDutyScheduleBlock>,
        selectedDayMs: Long?,
        deviceNowMs: Long,
        zone: ZoneId,
    ): List<StaffDutyScheduleDayButton> {
        // Pills come from all blocks and visible only flags them, so filtering never removes a day
        // button.
        val visibleDays = visible.flatMap { spannedDays(it, zone) }.toSet()
        val todayMs = StaffDutySchedulePolicy.localDay(deviceNowMs, zone)
        // Distinct and sorted ascending gives one pill per local day in chronological order.
        val publishedDays = all.flatMap { spannedDays(it, zone) }.distinct().sorted()
        return publishedDays.map { dayMs ->
            StaffDutyScheduleDayButton(
                dayMs,
                dayMs in visibleDays,
                selectedDayMs == dayMs,
                dayMs == todayMs,
            )
        }
    }
}
