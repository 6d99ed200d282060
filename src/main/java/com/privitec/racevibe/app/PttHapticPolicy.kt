package com.privitec.racevibe.app

/** Maps ONLY true state transitions to a cue. Same-state re-emissions return
 null, so a cue fires at most once per transition. */
object PttHapticPolicy {
    fun cueForTransition(previous: PttLiveState, next: PttLiveState): PttHapticCue? {
        if (previous == next) return null // no-op on repeated same-state emission
        // Only entering TRANSMITTING or CHANNEL_BUSY yields a cue. PRESS and RELEASE never come
        // from here.
        return when (next) {
            PttLiveState.TRANSMITTING -> PttHapticCue.FLOOR_GRANTED
            PttLiveState.CHANNEL_BUSY -> PttHapticCue.FLOOR_DENIED
            else -> null
        }
    }
}
