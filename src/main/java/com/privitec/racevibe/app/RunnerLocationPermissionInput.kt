/*
 * Permission and device facts read by RunnerLocationPermissionPolicy; by default, prompts can
 * still be shown and notifications were never requested.
 */
package com.privitec.racevibe.app

data class RunnerLocationPermissionInput(
    val apiLevel: Int,
    val preciseLocationGranted: Boolean,
    val notificationsGranted: Boolean,
    val locationServicesEnabled: Boolean,
    val foregroundPermissionRequestedBefore: Boolean,
    val canShowLocationPrompt: Boolean = true,
    val notificationPermissionRequestedBefore: Boolean = false,
    val canShowNotificationPrompt: Boolean = true,
)
