package com.privitec.racevibe.app

/**
 * Vibration waveforms per cue: alternating off/on durations in milliseconds.
 */
object PttHapticPatterns {
    /**
     * A leading 0 starts vibrating at once. FLOOR_GRANTED runs 30 on, 80 off, 30 on, 140 ms in
     * all.
     */
    fun pattern(cue: PttHapticCue): LongArray = when (cue) {
        // Short tic for both press and release.
        PttHapticCue.PRESS -> longArrayOf(0, 18)
        PttHapticCue.RELEASE -> longArrayOf(0, 14)
        // Two crisp taps: "mic live".
        PttHapticCue.FLOOR_GRANTED -> longArrayOf(0, 30, 80, 30)
        // One longer buzz: "denied".
        PttHapticCue.FLOOR_DENIED -> longArrayOf(0, 110)
    }
}
