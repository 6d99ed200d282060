/*
 * Maps a live push-to-talk snapshot and the shift and speaking flags to a radio field
 * presentation. The live state picks the kind. The talk button state from PttTalkButtonPolicy
 * decides whether transmitting shows as such and whether a press is allowed.
 */
package com.privitec.racevibe.app

object StaffRadioPresentationPolicy {
    fun present(
        live: PttLiveSnapshot,
        shiftActive: Boolean,
        canSpeak: Boolean,
        holding: Boolean = false,
        transmittingElapsedMs: Long? = null,
    ): StaffRadioPresentation {
        // Off shift, the field reads disconnected and refuses presses whatever the live state, yet
        // still carries the live fault.
        if (!shiftActive) {
            return StaffRadioPresentation(
                kind = StaffRadioFieldKind.DISCONNECTED,
                permitsPress = false,
                fault = live.fault,
            )
        }
        val button = PttTalkButtonPolicy.state(live, shiftActive, holding, transmittingElapsedMs)
        val kind = when (live.state) {
            PttLiveState.FAILED -> StaffRadioFieldKind.FAILED
            PttLiveState.DISCONNECTED -> StaffRadioFieldKind.DISCONNECTED
            PttLiveState.CONNECTING,
            PttLiveState.RECOVERING,
            -> StaffRadioFieldKind.CONNECTING
            PttLiveState.CHANNEL_BUSY -> StaffRadioFieldKind.RECEIVING
            PttLiveState.REQUESTING_FLOOR -> StaffRadioFieldKind.REQUESTING
            // A transmitting session shows as requesting until the button state is PRESSED.
            PttLiveState.TRANSMITTING -> if (button == PttTalkButtonState.PRESSED) {
                StaffRadioFieldKind.TRANSMITTING
            } else {
                StaffRadioFieldKind.REQUESTING
            }
            // While listening, a floor held by someone else shows as receiving.
            PttLiveState.LISTENING -> if (live.floor == PttFloorStatus.HELD_BY_OTHER) {
                StaffRadioFieldKind.RECEIVING
            } else {
                StaffRadioFieldKind.LISTENING
            }
        }
        // A press is allowed only when the user can speak and the button is READY.
        return StaffRadioPresentation(
            kind = kind,
            permitsPress = canSpeak && button == PttTalkButtonState.READY,
            fault = live.fault,
        )
    }
}
