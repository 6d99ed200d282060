package com.privitec.racevibe.app

/** Why loading the schedule failed. */
enum class StaffDutyScheduleFailure {
    /** Not signed in, or the session was rejected. */
    INVALID_SESSION,

    /** Authenticated but not allowed to see the schedule. */
    NOT_AUTHORIZED,

    /**
     * Each constant's name also serves as the message of a StaffDutyScheduleException carrying it.
     */
    NETWORK_UNAVAILABLE,
    RATE_LIMITED,
    SERVICE_UNAVAILABLE,

    /** The response could not be accepted. */
    RESPONSE_REJECTED,
}
