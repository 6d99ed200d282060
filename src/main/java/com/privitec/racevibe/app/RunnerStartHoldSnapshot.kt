/*
 * One hold reading: progress in 0..1, seconds held, and whether the required time has elapsed.
 */
package com.privitec.racevibe.app

public data class RunnerStartHoldSnapshot(
    val progress: Float,
    val elapsedSeconds: Float,
    val completed: Boolean,
)
