/*
 * Groups an event's id, name and status with one runner's bib, course label, runner state and
 * nullable elapsed text.
 */
package com.privitec.racevibe.app

data class HomeRunnerSummary(
    val eventId: String,
    val eventName: String,
    val eventStatus: EventStatus,
    val bib: String,
    val courseLabel: String,
    val state: HomeRunnerState,
    val elapsedText: String?
)
