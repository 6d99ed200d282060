/*
 * Record of one finished race, which RunnerRaceFinishSummaryStore persists.
 */
package com.privitec.racevibe.app

data class RunnerRaceFinishSummary(
    val eventId: String,
    val courseId: String,
    val startedAtMs: Long,
    val finishedAtMs: Long,
    val distanceMeters: Double,
    val pendingSampleCount: Int = 0,
    val sessionRef: String = ""
) {
    /**
     * A finish earlier than the start yields 0; for example, start 1500 and finish 1000 give 0,
     * not -500.
     */
    val elapsedMs: Long
        get() = (finishedAtMs - startedAtMs).coerceAtLeast(0L)
}
