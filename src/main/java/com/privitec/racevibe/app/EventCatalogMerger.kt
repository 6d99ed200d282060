/*
 * Combines public summaries with account events into one catalog list, with public entries first
 * and account-only ones appended after them.
 */
package com.privitec.racevibe.app

internal object EventCatalogMerger {
    fun merge(
        publicEvents: List<EventSummary>,
        accountEvents: List<AccessibleEvent>,
    ): List<CatalogEvent> {
        // associateBy keeps the last entry for a repeated id, so lookups see the later duplicate.
        val accountById = accountEvents.associateBy { it.summary.eventId }
        val merged =
            publicEvents.distinctBy { it.eventId }.map { summary ->
                val account = accountById[summary.eventId]
                // Public entries always get false as the last flag; a matching account event sets
                // the second flag and supplies the access mode.
                CatalogEvent(summary, account != null, account?.entryAccessMode, false)
            }
        val mergedIds = merged.mapTo(mutableSetOf()) { it.summary.eventId }
        return merged +
            accountEvents
                .filter { mergedIds.add(it.summary.eventId) }
                .map { CatalogEvent(it.summary, true, it.entryAccessMode, !it.isListed) }
    }
}
