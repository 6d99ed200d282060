/*
 * Maps a permission snapshot to the next setup step for tracking, checking in a fixed order:
 * location services, then precise location, then notifications from API 33 on. A permission counts
 * as blocked only when it is denied, was requested before and its prompt can no longer be shown;
 * that case leads to app settings instead of a new prompt.
 */
package com.privitec.racevibe.app

object RunnerLocationPermissionPolicy {
    fun state(input: RunnerLocationPermissionInput): RunnerLocationPermissionState =
        when {
            !input.locationServicesEnabled -> RunnerLocationPermissionState.LOCATION_SERVICES_DISABLED
            !input.preciseLocationGranted && locationBlocked(input) -> RunnerLocationPermissionState.OPEN_APP_SETTINGS
            !input.preciseLocationGranted -> RunnerLocationPermissionState.NEEDS_FOREGROUND_PERMISSION
            input.apiLevel >= 33 && !input.notificationsGranted && notificationBlocked(input) -> RunnerLocationPermissionState.OPEN_APP_SETTINGS
            input.apiLevel >= 33 && !input.notificationsGranted -> RunnerLocationPermissionState.NEEDS_NOTIFICATION_PERMISSION
            else -> RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE
        }

    fun locationBlocked(input: RunnerLocationPermissionInput): Boolean =
        !input.preciseLocationGranted && input.foregroundPermissionRequestedBefore && !input.canShowLocationPrompt

    fun notificationBlocked(input: RunnerLocationPermissionInput): Boolean =
        input.apiLevel >= 33 && !input.notificationsGranted && input.notificationPermissionRequestedBefore && !input.canShowNotificationPrompt

    fun stepProgress(input: RunnerLocationPermissionInput): Pair<Int, Int>? {
        // Below API 33 there is no notification step, so no progress is shown; otherwise location
        // granted but notifications denied gives 1 to 2, and both granted gives null.
        if (input.apiLevel < 33) return null
        val completed = listOf(input.preciseLocationGranted, input.notificationsGranted).count { it }
        return if (completed >= 2) null else completed to 2
    }

    fun supportsLockedTracking(state: RunnerLocationPermissionState): Boolean =
        state == RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE

    fun supportsLockedProcessRecreation(): Boolean = false
}
