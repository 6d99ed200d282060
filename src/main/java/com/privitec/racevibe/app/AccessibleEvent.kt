/*
 * Pairs an event summary with how entry to it is granted and whether it is listed.
 */
package com.privitec.racevibe.app

data class AccessibleEvent(
    val summary: EventSummary,
    val entryAccessMode: EventEntryAccessMode,
    val isListed: Boolean,
)
