package com.privitec.racevibe.app

/**
 * A checkpoint as the runner reads it on the result: its sequence, its label, its cumulative
 * distance [cumulativeKm], and whether it is the start or the finish.
 */
internal data class RunnerRaceCheckpointMark(
    val sequence: Int,
    val label: String,
    val cumulativeKm: Double,
    val isStart: Boolean,
    val isFinish: Boolean,
)
