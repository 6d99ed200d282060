package com.privitec.racevibe.app

/**
 * Reasons a staff race progress request can fail.
 */
enum class StaffRaceProgressFailure {
    INVALID_SESSION,
    NOT_AUTHORIZED,
    NETWORK_UNAVAILABLE,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,
    /**
     * Names become StaffRaceProgressException messages, so renaming changes that text.
     */
    RESPONSE_REJECTED,
}
