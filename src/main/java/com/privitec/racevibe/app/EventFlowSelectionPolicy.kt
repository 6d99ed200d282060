/*
 * Restores a saved event and course pair, returning null when either id fails the event slug
 * check.
 */
package com.privitec.racevibe.app

internal object EventFlowSelectionPolicy {
    fun restore(eventId: String?, courseId: String?): EventFlowSelection? {
        val event = eventId?.takeIf(EventCatalogDecoder::validEventSlug) ?: return null
        val course = courseId
            ?.takeIf(EventCatalogDecoder::validEventSlug)
            ?: courseId?.let { return null }
        return EventFlowSelection(event, course)
    }
}
