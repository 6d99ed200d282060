package com.privitec.racevibe.app

/**
 * Haptic cues for push-to-talk events.
 */
enum class PttHapticCue {
    /** Push-to-talk pressed. */
    PRESS,
    /** Push-to-talk released. */
    RELEASE,
    /** Floor granted: now transmitting. */
    FLOOR_GRANTED,
    /** Floor denied: channel busy. */
    FLOOR_DENIED,
}
