// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose real library can't be
// resolved or loaded here: a participant is the local participant of one in-process room.
package io.livekit.android.room.participant

import io.livekit.android.room.Room

open class Participant internal constructor(internal val room: Room) {
    /** The name the access token gives at connect. */
    @Volatile
    var name: String? = null

    /** Setting it posts ParticipantPermissionsChanged to the rooms that see this participant. */
    var permissions: ParticipantPermission? = null
        set(value) {
            field = value
            room.onPermissionsChanged(this, value)
        }

    @Volatile
    internal var microphonePublished = false

    fun isMicrophoneEnabled(): Boolean = microphonePublished
}

class LocalParticipant internal constructor(room: Room) : Participant(room) {
    /**
     * true publishes the microphone, false unpublishes it; the rooms of the same URL get the new
     * speakers. Publishing is refused (false) while the permissions deny it.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled && permissions?.canPublish == false) return false
        room.onMicrophoneChanged(this, enabled)
        return true
    }
}

data class ParticipantPermission(
    val canPublish: Boolean,
)
