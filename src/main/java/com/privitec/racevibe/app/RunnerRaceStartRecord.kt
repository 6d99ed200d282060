package com.privitec.racevibe.app

/** One recorded race start: its session reference and start time. */
internal data class RunnerRaceStartRecord(
    val sessionRef: String,
    val startedAtMs: Long,
)
