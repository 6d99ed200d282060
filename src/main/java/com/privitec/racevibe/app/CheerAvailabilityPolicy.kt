/*
 * Validates zone names, formats an availability window in its own zone, and computes the delay
 * until the next start or end boundary.
 */
package com.privitec.racevibe.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object CheerAvailabilityPolicy {
    fun validIanaTimeZone(value: String): Boolean {
        // Membership in the available region IDs excludes offset forms such as "+09:00", which
        // ZoneId.of alone would accept.
        if (value !in IanaTimeZones) return false
        return runCatching { ZoneId.of(value) }.isSuccess
    }

    fun period(value: CheerAvailability): CheerAvailabilityPeriod? {
        val start = value.startsAtMs ?: return null
        val end = value.endsAtMs ?: return null
        val zone = runCatching { ZoneId.of(value.timeZone) }.getOrNull() ?: return null
        // Both bounds use the same pattern in the event's zone: year.month.day, then
        // hour:minute:second on a 24-hour clock.
        val startsAt = PeriodFormatter.withZone(zone).format(Instant.ofEpochMilli(start))
        val endsAt = PeriodFormatter.withZone(zone).format(Instant.ofEpochMilli(end))
        return CheerAvailabilityPeriod(startsAt, endsAt, value.timeZone)
    }

    /**
     * Only boundaries after server time count, e.g. start 1000, end 5000 and now 3000 give 2000;
     * once both have passed, the result is null.
     */
    fun nextBoundaryDelayMs(value: CheerAvailability): Long? =
        listOfNotNull(value.startsAtMs, value.endsAtMs)
            .filter { it > value.serverNowMs }
            .minOrNull()
            ?.minus(value.serverNowMs)

    private val IanaTimeZones = ZoneId.getAvailableZoneIds()
    private val PeriodFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss", Locale.KOREA)
}
