package com.privitec.racevibe.app

/** Why the renewal loop stopped. */
enum class PttFloorLeaseOutcome {
    /** The hold ended normally: the press was no longer held. */
    RELEASED,

    /** The lease ran out before it could be renewed. */
    EXPIRED,
}
