/*
 * Immutable data for one permission: its kind, granted and blocked flags, and an action.
 */
package com.privitec.racevibe.app

data class RunnerPermissionRowModel(
    val item: RunnerPermissionItem,
    val granted: Boolean,
    val blocked: Boolean,
    val action: RunnerPermissionAction,
)
