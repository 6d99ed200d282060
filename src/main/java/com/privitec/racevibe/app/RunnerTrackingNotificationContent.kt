/*
 * Holds a notification's title, body, expanded text and optional chronometer base time.
 */
package com.privitec.racevibe.app

data class RunnerTrackingNotificationContent(
    val title: String,
    val body: String,
    val expanded: String,
    val chronometerBaseMs: Long?,
)
