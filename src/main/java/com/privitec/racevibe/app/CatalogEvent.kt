/*
 * Pairs an event summary with access details; hasVerifiedRole starts false, is set only inside the
 * class, and is left out of equals and copy.
 */
package com.privitec.racevibe.app

data class CatalogEvent(
    val summary: EventSummary,
    val accountAccessible: Boolean,
    val entryAccessMode: EventEntryAccessMode?,
    val hiddenInvitation: Boolean,
) {
    var hasVerifiedRole: Boolean = false
        private set
}
