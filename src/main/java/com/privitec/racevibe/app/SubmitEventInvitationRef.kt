/*
 * Passes the invitation code unchanged to RaceVibeActivity.submitEventInvitation on each
 * invocation.
 */
package com.privitec.racevibe.app

internal class SubmitEventInvitationRef(private val activity: RaceVibeActivity) : (String) -> Unit {
    override fun invoke(code: String) {
        activity.submitEventInvitation(code)
    }
}
