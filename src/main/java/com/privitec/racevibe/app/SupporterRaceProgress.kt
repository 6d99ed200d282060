/*
 * Holds one runner's progress for supporters: event, reference, course, race status, percentage,
 * freshness labels, lifecycle, and an optional checkpoint and ETA window.
 */
package com.privitec.racevibe.app

data class SupporterRaceProgress(
    val eventId: String,
    val publicRef: String,
    val courseId: String,
    val raceStatus: RunnerRaceStatus,
    val progressPercent: Int,
    val freshness: String,
    val dataAgeBucket: String,
    val lifecycle: TrackingLifecycle,
    val lastCheckpoint: SupporterCheckpoint? = null,
    val nextEtaWindow: SupporterEtaWindow? = null
)
