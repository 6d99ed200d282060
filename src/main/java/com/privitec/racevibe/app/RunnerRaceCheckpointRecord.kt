package com.privitec.racevibe.app

/**
 * The checkpoints recorded for one event's course, identified by [eventId] and [courseId].
 */
internal data class RunnerRaceCheckpointRecord(
    val eventId: String,
    val courseId: String,
    val checkpoints: List<RunnerRaceCheckpointMark>,
)
