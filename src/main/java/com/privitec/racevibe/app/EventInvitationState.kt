package com.privitec.racevibe.app

sealed interface EventInvitationState {
    data object Idle : EventInvitationState

    data object Submitting : EventInvitationState

    data class Error(val failure: EventInvitationFailure) : EventInvitationState

    /**
     * alreadyHeld is true when the account held the event before this redemption.
     */
    data class Granted(val eventId: String, val alreadyHeld: Boolean) : EventInvitationState
}
