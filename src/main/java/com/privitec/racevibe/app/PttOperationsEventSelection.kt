/*
 * Chooses which event ID to use from a list, taking only IDs that pass
 * PttOperationsPolicy.eventId.
 */
package com.privitec.racevibe.app

object PttOperationsEventSelection {
    /**
     * Duplicates count as separate elements, so ["a", "a"] gives null.
     */
    fun singleEventId(eventIds: List<String>): String? =
        eventIds.singleOrNull()?.takeIf(PttOperationsPolicy::eventId)

    fun resolve(eventIds: List<String>, selectedEventId: String?): String? {
        val known = eventIds
            .filter(PttOperationsPolicy::eventId)
            .distinct()
        // A selection that is not among the valid distinct IDs falls back to the single known ID;
        // for example, ["a", "a"] with no selection resolves to "a".
        return selectedEventId?.takeIf(known::contains) ?: known.singleOrNull()
    }
}
