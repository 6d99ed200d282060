/*
 * Groups one runner's identity, course, race status and progress into a single value.
 */
package com.privitec.racevibe.app

data class SupporterRunnerSnapshot(
    val eventId: String,
    val publicRef: String,
    val displayName: String,
    val courseId: String,
    val raceStatus: RunnerRaceStatus,
    val progress: SupporterRaceProgress,
)
