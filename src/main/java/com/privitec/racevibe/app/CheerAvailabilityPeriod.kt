/*
 * Holds a formatted window, with a label derived from its zone by default.
 */
package com.privitec.racevibe.app

data class CheerAvailabilityPeriod(
    val startsAt: String,
    val endsAt: String,
    val timeZone: String,
    val timeZoneLabel: String = compactTimeZoneLabel(timeZone)
)
