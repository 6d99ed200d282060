/*
 * Calls queueCheerReload() on the held activity, the same call as QueueCheerReloadRef.
 */
package com.privitec.racevibe.app

internal class QueueCheerReloadAltRef(private val activity: RaceVibeActivity) : () -> Unit {
    override fun invoke() {
        activity.queueCheerReload()
    }
}
