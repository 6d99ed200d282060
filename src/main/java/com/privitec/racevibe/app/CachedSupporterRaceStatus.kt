/*
 * Holds a cached race status and tracking lifecycle for one runner reference within an account
 * scope and event.
 */
package com.privitec.racevibe.app

data class CachedSupporterRaceStatus(
    val accountScope: String,
    val eventId: String,
    val publicRef: String,
    val raceStatus: RunnerRaceStatus,
    val lifecycle: TrackingLifecycle,
)
