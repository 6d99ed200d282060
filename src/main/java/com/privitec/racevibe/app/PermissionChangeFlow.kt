package com.privitec.racevibe.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filters an event flow down to participant permission changes. */
internal class PermissionChangeFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect wraps its collector in a fresh filter, so collections share no state.
        upstream.collect(PermissionChangeCollector<Any?>(collector))
    }
}
