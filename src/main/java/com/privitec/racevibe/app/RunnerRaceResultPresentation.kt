/*
 * Immutable bundle of one runner's race result texts, delivery status and average pace.
 */
package com.privitec.racevibe.app

internal data class RunnerRaceResultPresentation(
    val eventName: String,
    val courseLabel: String,
    val bib: String?,
    val status: RunnerRaceResultStatus,
    val elapsedText: String,
    val distanceText: String,
    val pace: RunnerRaceAveragePace,
)
