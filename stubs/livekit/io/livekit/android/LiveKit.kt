// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose real library can't be
// resolved or loaded here: rooms, participants and events live in this process, without WebRTC.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** The room the last [create] returned; the app keeps its room private, so tests reach it here. */
    @Volatile
    var lastCreatedRoom: Room? = null
        private set

    /** Returns a fresh, unconnected room. */
    @Suppress("UNUSED_PARAMETER")
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room().also { lastCreatedRoom = it }
}

data class LiveKitOverrides(
    val audioOptions: AudioOptions? = null,
)

/** Audio settings; the stand-in carries no audio, so there is nothing to set. */
class AudioOptions
