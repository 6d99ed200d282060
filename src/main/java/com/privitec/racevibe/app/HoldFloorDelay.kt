/*
 * Suspends the calling coroutine for intervalMs milliseconds, cancellably, via delay.
 */
package com.privitec.racevibe.app

import kotlinx.coroutines.delay

internal suspend fun awaitHoldFloorTick(intervalMs: Long) {
    delay(intervalMs)
}
