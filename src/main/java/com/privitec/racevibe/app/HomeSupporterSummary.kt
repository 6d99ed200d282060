/*
 * Pairs an event id and name with a supporter's public reference and race presentation.
 */
package com.privitec.racevibe.app

data class HomeSupporterSummary(
    val eventId: String,
    val eventName: String,
    val publicRef: String,
    val presentation: SupporterRacePresentation
)
