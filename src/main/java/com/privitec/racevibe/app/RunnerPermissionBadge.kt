/*
 * Card badge: either all granted or a count of granted rows.
 */
package com.privitec.racevibe.app

sealed interface RunnerPermissionBadge {
    data object AllGranted : RunnerPermissionBadge
    data class Count(val granted: Int) : RunnerPermissionBadge
}
