/*
 * Pairs an event id and name with a staff member's display name and role title.
 */
package com.privitec.racevibe.app

data class HomeStaffSummary(
    val eventId: String,
    val eventName: String,
    val displayName: String,
    val roleTitle: String
)
