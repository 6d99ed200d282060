/*
 * Immutable value holding one event's display labels, optional official site URL, course count,
 * statuses, source details, millisecond start and end times and supporter window.
 */
package com.privitec.racevibe.app

data class EventSummary(
    val eventId: String,
    val name: String,
    val dateLabel: String,
    val locationLabel: String,
    val officialWebsiteUrl: String?,
    val courseCount: Int,
    val status: EventStatus,
    val publicDataStatus: PublicDataStatus,
    val sourceLabel: String,
    val sourceUpdatedAt: String,
    val startsAtMs: Long,
    val endsAtMs: Long,
    val supporterWindow: SupporterWindow
)
