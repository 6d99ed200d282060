/*
 * Holds a chosen event and an optional course within it.
 */
package com.privitec.racevibe.app

internal data class EventFlowSelection(
    val eventId: String,
    val courseId: String?,
)
