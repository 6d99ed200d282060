package com.privitec.racevibe.app

/** The next authored checkpoint for the Race Mode card. */
internal data class RunnerRaceNextCheckpoint(
    val sequence: Int,
    val label: String,
    val isFinish: Boolean,
    /** null when progress isn't established or there is no usable projection. */
    val remainingKm: Double?,
    /** null when this is the last checkpoint. */
    val following: RunnerRaceFollowingCheckpoint?,
)
