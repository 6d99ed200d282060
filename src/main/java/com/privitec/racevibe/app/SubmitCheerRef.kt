/*
 * Passes the event id and message, in that order, to RaceVibeActivity.submitCheer on each
 * invocation.
 */
package com.privitec.racevibe.app

internal class SubmitCheerRef(private val activity: RaceVibeActivity) : (String, String) -> Unit {
    override fun invoke(eventId: String, message: String) {
        activity.submitCheer(eventId, message)
    }
}
