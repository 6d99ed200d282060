// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose real library can't be
// resolved or loaded here: the room events the app listens for.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import kotlinx.coroutines.flow.SharedFlow

interface EventListenable<out T> {
    /** Hot, no replay: a collector sees only events posted after it started. */
    val events: SharedFlow<T>
}

sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)

    class Reconnected(room: Room) : RoomEvent(room)

    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent(room)

    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)

    /** [speakers] are the participants of the room's URL whose microphone is published. */
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)

    class ParticipantPermissionsChanged(
        room: Room,
        val participant: Participant,
        val newPermissions: ParticipantPermission?,
    ) : RoomEvent(room)
}

enum class DisconnectReason {
    CLIENT_INITIATED,
    SIGNAL_CLOSE,
}
