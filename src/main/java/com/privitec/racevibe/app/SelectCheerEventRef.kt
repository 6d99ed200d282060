/*
 * Passes the event id unchanged to RaceVibeActivity.selectCheerEvent on each invocation.
 */
package com.privitec.racevibe.app

internal class SelectCheerEventRef(private val activity: RaceVibeActivity) : (String) -> Unit {
    override fun invoke(eventId: String) {
        activity.selectCheerEvent(eventId)
    }
}
