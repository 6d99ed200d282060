/*
 * Wraps a downstream collector and passes it only participant-permission-change events, silently
 * dropping every other value, null included.
 */
package com.privitec.racevibe.app

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionChangeCollector<T>(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is RoomEvent.ParticipantPermissionsChanged) {
            collector.emit(value)
        }
    }
}
