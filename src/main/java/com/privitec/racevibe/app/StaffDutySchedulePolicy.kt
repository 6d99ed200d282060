package com.privitec.racevibe.app

import java.time.Instant
import java.time.ZoneId

/**
 * Pure, SDK-free scheduling/presentation policy for the staff duty-schedule board.
 *
 * The screen's decisions live here as pure functions of `(blocks, filter, nowMs, zone)`:
 * when a snapshot is stale or expired, how blocks bucket into sections, what the "Now"
 * card shows, how the merged axis is built and where the NOW line falls, and the pill counts.
 *
 * Wall instants (d/t instants, [StaffDutyScheduleBlock.anchorMs], corrected `nowMs`) are
 * bucketed into day bands through the given zone.
 */
object StaffDutySchedulePolicy {

    /** Snapshot age at or beyond which the presentation is marked stale. */
    const val StaleAfterMs: Long = 60L * 60L * 1000L

    /** True once [nowMs] reaches [StaffDutyScheduleSnapshot.expiresAtMs] (inclusive). */
    fun expired(snapshot: StaffDutyScheduleSnapshot, nowMs: Long): Boolean =
        nowMs >= snapshot.expiresAtMs

    /** Distinct group labels in first-seen order (drives the group chips). */
    fun groupLabels(blocks: List<StaffDutyScheduleBlock>): List<String> =
        blocks.map { it.groupLabel }.distinct()

    /** The `My schedule` pill's count = blocks the viewer is on = the `Mine` bucket size. */
    fun mineCount(blocks: List<StaffDutyScheduleBlock>): Int = blocks.count { it.mine }

    /**
     * The section a block lands in:
     * - [StaffDutyScheduleSection.UNTIMED] — "no time" chosen;
     * - [StaffDutyScheduleSection.TIMELINE] — an anchor is present;
     * - [StaffDutyScheduleSection.PENDING] — everything else, so a block without an anchor
     *   never vanishes.
     */
    fun section(block: StaffDutyScheduleBlock): StaffDutyScheduleSection = when {
        // Untimed mode is tested before the anchor, so an untimed block that still carries an
        // anchor goes to the Untimed section, never onto the timeline.
        block.timingMode == StaffDutyScheduleTimingMode.UNTIMED -> StaffDutyScheduleSection.UNTIMED
        block.anchorMs != null -> StaffDutyScheduleSection.TIMELINE
        else -> StaffDutyScheduleSection.PENDING
    }

    /** Does [block] pass [filter]? `Mine`/`Group` are display filters; `Pending` = there are
     *  vacancies (people without a name) still to fill. */
    fun matches(block: StaffDutyScheduleBlock, filter: StaffDutyScheduleFilter): Boolean =
        when (filter) {
            StaffDutyScheduleFilter.All -> true
            StaffDutyScheduleFilter.Mine -> block.mine
            is StaffDutyScheduleFilter.Group -> block.groupLabel == filter.label
            StaffDutyScheduleFilter.Pending ->
                block.people.any { it.personName == null }
        }

    /**
     * The viewer's own window within [block]: a person's own per-person `from`/`to` wins,
     * then the block-level duty windows, then the anchor as the start. Used by [nowCard].
     */
    fun myWindow(block: StaffDutyScheduleBlock): LongRangeOrNull {
        // A block without the viewer yields an all-null window; nowCard then drops it because it
        // has no start.
        val me = block.people.firstOrNull { it.isMe } ?: return LongRangeOrNull(null, null)
        val from = me.fromAtMs
            ?: block.timeUsedAs(StaffDutyScheduleTimeUse.DUTY_FROM)?.atMs
            ?: block.anchorMs
        val to = me.toAtMs ?: block.timeUsedAs(StaffDutyScheduleTimeUse.DUTY_TO)?.atMs
        return LongRangeOrNull(from, to)
    }

    /**
     * The "Now" card: the viewer's blocks with a known window start, classified against
     * corrected [nowMs]:
     *
     * - **on-window** (`from <= nowMs < to`, or open-ended `from <= nowMs` when no `to`):
     *   shown as "On now" — the most recently started wins;
     * - else **upcoming** (`nowMs < from`): shown as "Up next" with a countdown — the
     *   earliest start wins;
     * - else null.
     *
     * Also null when the viewer has no blocks at all, or none with a known start.
     */
    fun nowCard(blocks: List<StaffDutyScheduleBlock>, nowMs: Long, zone: ZoneId): StaffDutyScheduleNowCard? {
        val mine = blocks.filter { it.mine }
        if (mine.isEmpty()) return null
        // Only blocks with a known start survive here, which also guarantees below that the block
        // has an isMe person.
        val windows = mine.mapNotNull { b -> myWindow(b).takeIf { it.from != null }?.let { b to it } }
        // The end is exclusive. At exactly to, the block is no longer on-window and, since from <=
        // nowMs, not upcoming either, so it drops out.
        val onWindow = windows.filter { (_, w) ->
            w.from!! <= nowMs && (w.to == null || nowMs < w.to!!)
        }.maxByOrNull { it.second.from!! }
        // On-window beats upcoming. Finished blocks match neither branch, so a viewer whose blocks
        // have all ended gets no card.
        val (block, window) = onWindow
            ?: windows.filter { it.second.from!! > nowMs }.minByOrNull { it.second.from!! }
            ?: return null
        val me = block.people.first { it.isMe }
        // Clock labels always come from the block-level duty entries, even when the viewer's own
        // from/to supplied the instants.
        val dutyFrom = block.timeUsedAs(StaffDutyScheduleTimeUse.DUTY_FROM)
        val dutyTo = block.timeUsedAs(StaffDutyScheduleTimeUse.DUTY_TO)
        return StaffDutyScheduleNowCard(
            cap = if (onWindow != null) StaffDutyScheduleCap.NOW else StaffDutyScheduleCap.NEXT,
            placeLabel = block.placeLabel,
            fromAtMs = window.from,
            fromKindLabel = dutyFrom?.kindLabel,
            toAtMs = window.to,
            toKindLabel = dutyTo?.kindLabel,
            dutyLabel = me.dutyLabel,
            startsInMs = if (onWindow != null) null else window.from!! - nowMs,
            referenceAtMs = nowMs,
        )
    }

    /** The merged-axis rows for a filter, in render order.
     *  - Timeline: block cards at their anchors (past dimmed) interleaved with end markers,
     *    the NOW line at corrected [nowMs] between past and not-yet, day bands over local days.
     *  - Pending: a band, then cards. Untimed: a band, then cards. */
    fun rows(
        blocks: List<StaffDutyScheduleBlock>,
        filter: StaffDutyScheduleFilter,
        nowMs: Long,
        zone: ZoneId,
        needle: String = "",
    ): List<StaffDutyScheduleRow> {
        // The search needle narrows BEFORE bucketing, so a match inside one bucket hides the
        // other buckets too. An empty needle matches everything.
        val visible = blocks.filter { matches(it, filter) && StaffDutyScheduleSearch.matches(it, needle) }
        // The original index is the tie-breaker, so blocks sharing an anchor keep their input
        // order.
        val timed = visible.withIndex()
            .filter { section(it.value) == StaffDutyScheduleSection.TIMELINE }
            .sortedWith(compareBy({ it.value.anchorMs!! }, { it.index }))
            .map { it.value } // stable: original order breaks anchor ties
        val pending = visible.filter { section(it) == StaffDutyScheduleSection.PENDING }
        val untimed = visible.filter { section(it) == StaffDutyScheduleSection.UNTIMED }

        // The merged axis: each timed block's anchor card plus its end markers, ordered by
        // moment, then block order; a block's card sorts before its markers at the same instant.
        val axis = ArrayList<AxisEntry>(timed.size * 2)
        // order is the block's position in the sorted timed list; its markers share it, so they
        // tie-break the same way as its card.
        for ((order, block) in timed.withIndex()) {
            axis += AxisEntry(block.anchorMs!!, order, block, null)
            for (end in endMarkers(block, zone)) {
                axis += AxisEntry(end.first, order, block, end)
            }
        }
        // At one instant, lower order comes first, and within a block the card (false) precedes
        // its markers (true).
        axis.sortWith(compareBy({ it.atMs }, { it.order }, { it.marker != null }))

        val out = ArrayList<StaffDutyScheduleRow>(axis.size + pending.size + untimed.size + 6)
        var nowPlaced = false
        var lastDay: Long? = null
        // The NOW line is only placed inside the timeline range.
        val nowInRange = axis.isNotEmpty() && nowMs >= axis.first().atMs && nowMs <= axis.last().atMs
        fun day(atMs: Long): Long = localDay(atMs, zone)
        for (entry in axis) {
            // Strictly later: entries exactly at nowMs stay above the line. The flag keeps it to a
            // single line.
            if (!nowPlaced && nowInRange && entry.atMs > nowMs) {
                out += StaffDutyScheduleRow.NowLine(nowMs) // the line sits before the first future item
                nowPlaced = true
            }
            // The axis is sorted, so each local day gets one band. A NOW line placed just now
            // lands before the next day's band.
            val d = day(entry.atMs)
            if (lastDay == null || d != lastDay) {
                out += StaffDutyScheduleRow.DayBand(d)
                lastDay = d
            }
            out += when (val m = entry.marker) {
                // A card is dimmed only once its last known instant has passed, falling back to
                // the anchor, so a running block with a later end stays bright.
                null -> StaffDutyScheduleRow.Card(
                    entry.block, entry.atMs,
                    past = (entry.block.lastKnownMs ?: entry.atMs) < nowMs,
                )
                else -> StaffDutyScheduleRow.EndMarker(
                    entry.block, m.first, m.second,
                    entry.block.anchorMs!!, past = m.first < nowMs,
                )
            }
        }
        // Reached only when every entry is at or before nowMs, so the line closes the timeline.
        if (nowInRange && !nowPlaced) out += StaffDutyScheduleRow.NowLine(nowMs) // all items past

        // Unplaced sections below the merged axis (they have no anchor by definition).
        if (pending.isNotEmpty()) {
            // Pending and untimed cards carry no anchor and are never dimmed.
            out += StaffDutyScheduleRow.SectionBand(StaffDutyScheduleSection.PENDING, pending.size)
            for (b in pending) out += StaffDutyScheduleRow.Card(b, anchorMs = null, past = false)
        }
        if (untimed.isNotEmpty()) {
            out += StaffDutyScheduleRow.SectionBand(StaffDutyScheduleSection.UNTIMED, untimed.size)
            for (b in untimed) out += StaffDutyScheduleRow.Card(b, anchorMs = null, past = false)
        }
        return out
    }

    /** End markers for a block: its timed entries whose instants fall on LOCAL days other
     *  than the anchor's, grouped so each day shows ONE marker at that day's latest instant,
     *  in day order. */
    fun endMarkers(block: StaffDutyScheduleBlock, zone: ZoneId): List<Pair<Long, String>> {
        // No anchor means there is no anchor day to compare against.
        val anchor = block.anchorMs ?: return emptyList()
        // Untimed blocks get no markers even with an anchor, matching their section.
        if (block.timingMode == StaffDutyScheduleTimingMode.UNTIMED) return emptyList()
        // Worked example: an anchor Mon 20:00 with times Mon 22:00, Tue 01:00 and Tue 03:00 yields
        // one marker, at Tue 03:00. Entries without an instant are ignored.
        val anchorDay = localDay(anchor, zone)
        return block.times
            .mapNotNull { tu -> tu.atMs?.let { it to tu.kindLabel } }
            .groupBy { localDay(it.first, zone) }
            .filterKeys { it != anchorDay }
            .toSortedMap()
            .values.mapNotNull { it.maxByOrNull { m -> m.first } }
    }

    /**
     * The whole-screen render decision. Without a snapshot only loading/failure are carried;
     * with one, the rows, counts, "Now" card, staleness and search state are derived from it.
     */
    fun present(
        loading: Boolean,
        snapshot: StaffDutyScheduleSnapshot?,
        failure: StaffDutyScheduleFailure?,
        filter: StaffDutyScheduleFilter,
        deviceNowMs: Long,
        zone: ZoneId,
        previousPublishedAtMs: Long? = null,
        query: String = "",
        selectedDayMs: Long? = null,
    ): StaffDutySchedulePresentation {
        // Without a snapshot, the filter resets to All and the query is cleared, whatever was
        // passed in.
        if (snapshot == null) {
            return StaffDutySchedulePresentation(
                loading = loading,
                snapshot = null,
                failure = failure,
                filter = StaffDutyScheduleFilter.All,
                groupLabels = emptyList(),
                rows = emptyList(),
                nowCard = null,
                receivedAtMs = null,
                ageMs = null,
                stale = false,
                confirmedEmpty = false,
                mineEmpty = false,
                mineCount = 0,
                changed = false,
                dayButtons = emptyList(),
                needle = "",
                matchedBlockCount = 0,
                pendingBlockCount = 0,
                filteredEmpty = false,
            )
        }
        // Schedule classification uses the corrected clock. Age compares device clock with the
        // receive time, both device-side.
        val nowMs = snapshot.correctedNowMs(deviceNowMs)
        // Clamped at zero so a device clock set back never yields a negative age.
        val ageMs = (deviceNowMs - snapshot.receivedAtMs).coerceAtLeast(0L)
        val labels = groupLabels(snapshot.blocks)
        // The active group may have vanished in the new snapshot — fall back to All rather
        // than showing a permanently empty board behind an invisible pill.
        val effective = if (filter is StaffDutyScheduleFilter.Group && filter.label !in labels)
            StaffDutyScheduleFilter.All else filter
        val mine = mineCount(snapshot.blocks)
        // The needle is normalised once, so rows, visible and the echoed query all use the same
        // form.
        val needle = StaffDutyScheduleSearch.normalise(query)
        val rows = rows(snapshot.blocks, effective, nowMs, zone, needle)
        // This is the same predicate rows applies, so visible is empty exactly when rows is empty.
        val visible = snapshot.blocks.filter { matches(it, effective) && StaffDutyScheduleSearch.matches(it, needle) }
        val genuineEmpty = failure == null && snapshot.blocks.isEmpty()
        // Only without a query; a query under Mine with no own blocks reports noQueryResults
        // instead.
        val mineEmpty = effective == StaffDutyScheduleFilter.Mine && needle.isEmpty() && mine == 0
        // With All and no query, an empty board is either genuineEmpty or a failure, never a query
        // miss.
        val noQueryResults = !genuineEmpty && !mineEmpty && visible.isEmpty() &&
            (effective != StaffDutyScheduleFilter.All || needle.isNotEmpty())
        return StaffDutySchedulePresentation(
            loading = loading,
            snapshot = snapshot,
            failure = failure,
            filter = effective,
            groupLabels = labels,
            rows = rows,
            nowCard = nowCard(snapshot.blocks, nowMs, zone),
            receivedAtMs = snapshot.receivedAtMs,
            ageMs = ageMs,
            stale = ageMs >= StaleAfterMs,
            confirmedEmpty = genuineEmpty,
            mineEmpty = mineEmpty,
            mineCount = mine,
            // Set when a previous publish is known and differs from this snapshot's.
            changed = previousPublishedAtMs != null && previousPublishedAtMs != snapshot.publishedAtMs,
            // Day buttons over the whole board and the currently visible blocks.
            dayButtons = StaffDutyScheduleSearch.dayButtons(
                snapshot.blocks, visible, selectedDayMs, deviceNowMs, zone,
            ),
            needle = needle,
            matchedBlockCount = StaffDutyScheduleSearch.matchedBlockCount(snapshot.blocks, needle),
            pendingBlockCount = StaffDutyScheduleSearch.pendingBlockCount(snapshot.blocks),
            filteredEmpty = noQueryResults, // genuine empty is not a query miss
        )
    }

    /** Relative-time label pieces: whole hours and minutes. */
    fun relativeAgeHours(ageMs: Long): Long = (ageMs / 3_600_000L).coerceAtLeast(1L)

    /**
     * A negative remaining time clamps to zero. For example, 5_400_000 ms gives 1 hour and 30
     * minutes.
     */
    fun remainingHours(remainingMs: Long): Long = remainingMs.coerceAtLeast(0L) / 3_600_000L
    fun remainingMinutes(remainingMs: Long): Long = (remainingMs.coerceAtLeast(0L) % 3_600_000L) / 60_000L

    /** The local-day bucket key for [atMs] in [zone]. */
    fun localDay(atMs: Long, zone: ZoneId): Long = Instant.ofEpochMilli(atMs)
        .atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** One item on the merged axis; marker = (endMs, clockLabel), null for the anchor card. */
    private data class AxisEntry(
        val atMs: Long,
        val order: Int,
        val block: StaffDutyScheduleBlock,
        val marker: Pair<Long, String>?,
    )
}
