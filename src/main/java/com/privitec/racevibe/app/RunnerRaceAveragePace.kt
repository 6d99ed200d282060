package com.privitec.racevibe.app

/**
 * An average pace: its display [text] (`mm:ss` per kilometre, or `--:--` when unavailable) and
 * [secondsPerKilometre], which is `null` when no pace could be computed.
 */
data class RunnerRaceAveragePace(
    val text: String,
    val secondsPerKilometre: Int?,
) {
    /**
     * Checks only secondsPerKilometre, never the text.
     */
    val isAvailable: Boolean
        get() = secondsPerKilometre != null
}
