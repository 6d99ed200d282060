/*
 * One search hit; bib is null when the payload omitted it.
 */
package com.privitec.racevibe.app

data class SupporterSearchRunner(
    val eventId: String,
    val publicRef: String,
    val displayName: String,
    val bib: String?,
    val courseId: String,
    val raceStatus: RunnerRaceStatus,
)
