package com.privitec.racevibe.app

import io.livekit.android.events.RoomEvent

/**
 * Matches a `ParticipantPermissionsChanged` event that grants publish
 * rights to the local participant.
 */
internal class PublishPermissionMatcher(private val controller: PttLiveSessionController) {
    /**
     * Compared by identity, so only the room's own local participant object counts; a null
     * permission set never matches.
     */
    fun matches(changed: RoomEvent.ParticipantPermissionsChanged): Boolean =
        changed.participant === controller.room.localParticipant &&
            changed.newPermissions?.canPublish == true
}
