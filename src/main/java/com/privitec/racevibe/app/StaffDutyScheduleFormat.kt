package com.privitec.racevibe.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Clock formatting for the schedule timeline. */
internal object StaffDutyScheduleFormat {

    /** Race hours are Korea's. */
    val raceZone: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * 24-hour and zero-padded, so 9:05 in the evening reads 21:05.
     */
    private val Clock = DateTimeFormatter.ofPattern("HH:mm", Locale.KOREA)
    /**
     * With Locale.KOREA, E gives the Korean short weekday.
     */
    private val DayBand = DateTimeFormatter.ofPattern("M월 d일 (E)", Locale.KOREA)

    fun clock(atMs: Long, zone: ZoneId): String = Clock.format(Instant.ofEpochMilli(atMs).atZone(zone))

    /** `M/d` when [atMs] falls on a different day than [referenceAtMs], otherwise null. */
    fun datePrefix(atMs: Long, referenceAtMs: Long?, zone: ZoneId): String? {
        // Without a reference there is never a prefix.
        if (referenceAtMs == null) return null
        val date = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        val referenceDate = Instant.ofEpochMilli(referenceAtMs).atZone(zone).toLocalDate()
        // Days are compared in [zone], so the same two instants can match in one zone and not in
        // another. The month and day are not zero-padded.
        return if (date == referenceDate) null else "${date.monthValue}/${date.dayOfMonth}"
    }

    /** The clock, prefixed with `M/d` when it falls on another day than [referenceAtMs]. */
    fun clockOnDay(atMs: Long, referenceAtMs: Long?, zone: ZoneId): String =
        (datePrefix(atMs, referenceAtMs, zone)?.plus(" ") ?: "") + clock(atMs, zone)

    /** The day band titling the list, e.g. `M월 d일 (E)`. */
    fun dayBand(atMs: Long, zone: ZoneId): String = DayBand.format(Instant.ofEpochMilli(atMs).atZone(zone))

    /**
     * The clock for screen readers as `{h}시 {m}분`, preceded by `{M}월 {d}일` when it falls on
     * another day than [referenceAtMs].
     */
    fun spokenClock(atMs: Long, referenceAtMs: Long?, zone: ZoneId): String {
        val dateTime = Instant.ofEpochMilli(atMs).atZone(zone)
        // datePrefix serves only as the different-day test; the spoken date is built separately
        // with Korean units.
        val date = datePrefix(atMs, referenceAtMs, zone)?.let { "${dateTime.monthValue}월 ${dateTime.dayOfMonth}일 " } ?: ""
        // Not zero-padded, so 09:05 is spoken as 9시 5분.
        return date + "${dateTime.hour}시 ${dateTime.minute}분"
    }
}
