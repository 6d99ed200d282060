/*
 * Lists the next step a permission row offers the runner, or none.
 */
package com.privitec.racevibe.app

enum class RunnerPermissionAction { GRANT, NEXT, NONE, OPEN_SETTINGS, OPEN_LOCATION_SETTINGS }
