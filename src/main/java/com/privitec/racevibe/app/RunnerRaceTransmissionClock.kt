package com.privitec.racevibe.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Formats a transmission instant as month, day and time of day in the given time zone. */
internal object RunnerRaceTransmissionClock {
    const val Pattern: String = "MM.dd HH:mm:ss"

    /**
     * A new formatter per call, since SimpleDateFormat instances are not thread-safe; e.g. "05.17
     * 14:03:09".
     */
    fun format(epochMs: Long, timeZone: TimeZone): String =
        SimpleDateFormat(Pattern, Locale.ROOT).apply {
            this.timeZone = timeZone
        }.format(Date(epochMs))
}
