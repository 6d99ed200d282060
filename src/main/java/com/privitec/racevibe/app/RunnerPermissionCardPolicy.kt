/*
 * Turns the current location and notification permission state into a card model. Each row's
 * action is picked by an ordered when. The badge and footnote are then derived from how many rows
 * are granted.
 */
package com.privitec.racevibe.app

/** Builds the permission card model from the current permission state. */
object RunnerPermissionCardPolicy {
    fun card(input: RunnerLocationPermissionInput): RunnerPermissionCardModel {
        val servicesOn = input.locationServicesEnabled
        val locationBlocked = RunnerLocationPermissionPolicy.locationBlocked(input)
        val notificationBlocked = RunnerLocationPermissionPolicy.notificationBlocked(input)
        // The notification row appears only from API level 33 up; below that, the card has just
        // the location row and no badge.
        val requiresNotifications = input.apiLevel >= 33
        val location = RunnerPermissionRowModel(
            item = RunnerPermissionItem.LOCATION,
            granted = input.preciseLocationGranted,
            blocked = locationBlocked,
            action = when {
                // Order matters: location services being off outranks a blocked permission, so the
                // runner is sent to location settings first.
                input.preciseLocationGranted -> RunnerPermissionAction.NONE
                !servicesOn -> RunnerPermissionAction.OPEN_LOCATION_SETTINGS
                locationBlocked -> RunnerPermissionAction.OPEN_SETTINGS
                else -> RunnerPermissionAction.GRANT
            },
        )
        val notification = RunnerPermissionRowModel(
            item = RunnerPermissionItem.NOTIFICATION,
            granted = input.notificationsGranted,
            blocked = notificationBlocked,
            action = when {
                input.notificationsGranted -> RunnerPermissionAction.NONE
                notificationBlocked -> RunnerPermissionAction.OPEN_SETTINGS
                // Notifications are offered for granting only once precise location is granted
                // with services on; otherwise the action is NEXT.
                servicesOn && input.preciseLocationGranted -> RunnerPermissionAction.GRANT
                else -> RunnerPermissionAction.NEXT
            },
        )
        val rows = if (requiresNotifications) listOf(location, notification) else listOf(location)
        val granted = rows.count { it.granted }
        val badge = when {
            !requiresNotifications -> null
            granted >= rows.size -> RunnerPermissionBadge.AllGranted
            else -> RunnerPermissionBadge.Count(granted)
        }
        // The first match wins. For example, two rows with one granted and none blocked give
        // ONE_LEFT, but services off gives SERVICES_OFF regardless.
        val footnote = when {
            !servicesOn -> RunnerPermissionFootnote.SERVICES_OFF
            rows.any { it.blocked } -> RunnerPermissionFootnote.BLOCKED
            granted >= rows.size -> RunnerPermissionFootnote.NONE
            rows.size - granted == 1 -> RunnerPermissionFootnote.ONE_LEFT
            else -> RunnerPermissionFootnote.REMAINING
        }
        return RunnerPermissionCardModel(rows, badge, footnote)
    }
}
