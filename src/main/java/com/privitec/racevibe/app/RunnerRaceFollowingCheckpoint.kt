/*
 * Race checkpoint with a sequence, a label and a finish flag.
 */
package com.privitec.racevibe.app

data class RunnerRaceFollowingCheckpoint(
    val sequence: Int,
    val label: String,
    val isFinish: Boolean
)
