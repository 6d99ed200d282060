/*
 * Names the ways redeeming an event invitation can fail.
 */
package com.privitec.racevibe.app

enum class EventInvitationFailure {
    EMPTY,
    MALFORMED,
    REJECTED,
    INVALID_SESSION,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
}
