/*
 * Forwards each collected room event to the matching controller callback, treating disconnects and
 * failed connections alike as media down and dropping all other events.
 */
package com.privitec.racevibe.app

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MediaEventCollector<T>(private val controller: PttLiveSessionController) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // A failed connection carries no reason here, so onMediaDown receives null, unlike
        // Disconnected.
        when (value) {
            is RoomEvent.Reconnecting -> controller.onMediaReconnecting()
            is RoomEvent.Reconnected -> controller.onMediaReconnected()
            is RoomEvent.Disconnected -> controller.onMediaDown(value.reason)
            is RoomEvent.FailedToConnect -> controller.onMediaDown(null)
            is RoomEvent.ActiveSpeakersChanged -> controller.onActiveSpeakers(value.speakers)
            else -> Unit
        }
    }
}
