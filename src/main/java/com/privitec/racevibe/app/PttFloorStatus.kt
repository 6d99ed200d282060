package com.privitec.racevibe.app

/** Floor status as shown to a rider for a channel. */
enum class PttFloorStatus {
    /** No response yet. */
    UNKNOWN,
    /** The floor is free: no talker is named for the channel. */
    IDLE,
    /** The authenticated rider holds the floor. */
    HELD_BY_ME,
    /** Someone else holds the floor; this only says *that* the floor is held. */
    HELD_BY_OTHER,
}
