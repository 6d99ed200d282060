package com.privitec.racevibe.app

/**
 * "My" list row of a verified runner participation in one event.
 */
data class MyRunnerParticipation(
    val eventId: String,
    val eventName: String,
    val bib: String,
    val courseLabel: String
)
