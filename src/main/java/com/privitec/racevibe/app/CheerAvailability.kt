/*
 * Describes cheer availability for an event: a reason, whether text is allowed, optional start and
 * end times, time zone and server time.
 */
package com.privitec.racevibe.app

data class CheerAvailability(
    val eventId: String,
    val reason: CheerAvailabilityReason,
    val allowsTextCheer: Boolean,
    val startsAtMs: Long?,
    val endsAtMs: Long?,
    val timeZone: String,
    val serverNowMs: Long,
)
