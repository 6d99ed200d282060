/*
 * Describes what a tracking notification can show about checkpoints.
 */
package com.privitec.racevibe.app

sealed class RunnerTrackingNotificationCheckpoint {
    /**
     * remainingKm defaults to null when no distance is supplied.
     */
    data class Next(
        val sequence: Int,
        val label: String,
        val remainingKm: Double? = null,
    ) : RunnerTrackingNotificationCheckpoint()

    object Passed : RunnerTrackingNotificationCheckpoint()
    object Unavailable : RunnerTrackingNotificationCheckpoint()
}
