/*
 * Outcomes of RunnerLocationPermissionPolicy.state; only READY_FOR_FOREGROUND_SERVICE allows
 * locked tracking.
 */
package com.privitec.racevibe.app

enum class RunnerLocationPermissionState {
    LOCATION_SERVICES_DISABLED,
    NEEDS_FOREGROUND_PERMISSION,
    NEEDS_NOTIFICATION_PERMISSION,
    OPEN_APP_SETTINGS,
    READY_FOR_FOREGROUND_SERVICE,
}
