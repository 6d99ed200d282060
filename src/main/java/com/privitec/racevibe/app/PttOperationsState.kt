/*
 * Snapshot of one event's load: in progress, the loaded context, or the failure.
 */
package com.privitec.racevibe.app

data class PttOperationsState(
    val eventId: String? = null,
    val loading: Boolean = false,
    val context: PttOperationsContext? = null,
    val failure: PttOperationsFailure? = null
)
