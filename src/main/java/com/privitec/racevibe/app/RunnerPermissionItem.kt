/*
 * Two permission kinds: location and notification.
 */
package com.privitec.racevibe.app

enum class RunnerPermissionItem { LOCATION, NOTIFICATION }
