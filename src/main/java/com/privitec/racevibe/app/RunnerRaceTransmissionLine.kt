/*
 * Pairs display text with a freshness level and an accessibility string.
 */
package com.privitec.racevibe.app

data class RunnerRaceTransmissionLine(
    val text: String,
    val freshness: RunnerRaceTransmissionFreshness,
    val accessibility: String
)
