// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), whose real library can't be
// resolved or loaded here: rooms connected to the same URL share their participants in this process.
package io.livekit.android.room

import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import java.io.IOException
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

class Room internal constructor() {
    val localParticipant: LocalParticipant = LocalParticipant(this)

    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = Int.MAX_VALUE)

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus
    }

    /** URL and token of the last successful [connect]; they stay after a disconnect. */
    @Volatile
    var url: String? = null
        private set

    @Volatile
    var token: String? = null
        private set

    @Volatile
    private var connectedUrl: String? = null

    val isConnected: Boolean
        get() = connectedUrl != null

    /**
     * Joins the rooms connected to [url] as the participant the access token names. A URL that is
     * not ws:// or wss:// with a host, or a token that is not a JWT with a JSON payload, is refused;
     * a failure posts FailedToConnect and throws.
     */
    suspend fun connect(url: String, token: String) {
        check(!isConnected) { "Room is already connected" }
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))) }.getOrNull()
        val failure = when {
            !isSignalUrl(url) -> IllegalArgumentException("Malformed signal URL: $url")
            claims == null -> IOException("Connection refused: malformed access token")
            else -> null
        }
        if (failure != null) {
            bus.tryEmit(RoomEvent.FailedToConnect(this, failure))
            throw failure
        }
        // The token's claims: its name, and its video grant's publish right.
        localParticipant.name = claims!!.optString("name").ifEmpty { null }
        localParticipant.permissions = ParticipantPermission(canPublish = claims.optJSONObject("video")?.optBoolean("canPublish") == true)
        synchronized(registry) {
            this.url = url
            this.token = token
            connectedUrl = url
            registry.getOrPut(url) { mutableListOf() }.add(this)
        }
    }

    /** No-op when down; else leaves the URL's rooms and posts Disconnected(CLIENT_INITIATED). */
    fun disconnect() {
        goDown(DisconnectReason.CLIENT_INITIATED)
    }

    // Events are posted outside the lock, from copies: a collector may run at once and call back in.
    private fun goDown(reason: DisconnectReason) {
        val peers = synchronized(registry) {
            val at = connectedUrl ?: return
            connectedUrl = null
            val rooms = registry.getValue(at)
            rooms.remove(this)
            if (rooms.isEmpty()) registry.remove(at)
            // Leaving unpublishes the microphone; the rooms left behind see the speakers without it.
            val wasPublished = localParticipant.microphonePublished
            localParticipant.microphonePublished = false
            if (wasPublished) rooms.toList() else emptyList()
        }
        postSpeakers(peers)
        bus.tryEmit(RoomEvent.Disconnected(this, null, reason))
    }

    internal fun onMicrophoneChanged(participant: LocalParticipant, published: Boolean) {
        val rooms = synchronized(registry) {
            if (participant.microphonePublished == published) return
            participant.microphonePublished = published
            connectedUrl?.let { registry.getValue(it).toList() }.orEmpty()
        }
        postSpeakers(rooms)
    }

    internal fun onPermissionsChanged(participant: Participant, newPermissions: ParticipantPermission?) {
        val rooms = synchronized(registry) {
            connectedUrl?.let { registry.getValue(it).toList() } ?: listOf(this)
        }
        rooms.forEach { it.bus.tryEmit(RoomEvent.ParticipantPermissionsChanged(it, participant, newPermissions)) }
    }

    companion object {
        private val registry = HashMap<String, MutableList<Room>>()

        /** The rooms now connected to [url], in joining order. */
        fun connectedRooms(url: String): List<Room> = synchronized(registry) { registry[url].orEmpty().toList() }

        private fun postSpeakers(rooms: List<Room>) {
            if (rooms.isEmpty()) return
            val speakers = rooms.map { it.localParticipant }.filter { it.microphonePublished }
            rooms.forEach { it.bus.tryEmit(RoomEvent.ActiveSpeakersChanged(it, speakers)) }
        }

        private fun isSignalUrl(url: String): Boolean {
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            return (uri.scheme == "ws" || uri.scheme == "wss") && !uri.host.isNullOrEmpty()
        }
    }
}
