/*
 * Read-only value pairing a tracking state with its display texts and live flag.
 */
package com.privitec.racevibe.app

data class SupporterRacePresentation(
    val state: TrackingState,
    val statusText: String,
    val elapsedText: String?,
    val live: Boolean,
)
