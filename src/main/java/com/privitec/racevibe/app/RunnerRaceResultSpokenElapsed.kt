/*
 * Splits elapsed text into exactly three colon-separated integers, e.g. 1:05:30 gives [1, 5, 30],
 * else null.
 */
package com.privitec.racevibe.app

internal object RunnerRaceResultSpokenElapsed {
    fun parts(text: String): List<Int>? {
        val segments = text.split(":")
        if (segments.size != 3) return null
        return segments.map { it.toIntOrNull() ?: return null }
    }
}
