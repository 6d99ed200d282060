/*
 * Passes the user id and follow flag, in that order, to RaceVibeActivity.toggleCheerFollow on each
 * invocation.
 */
package com.privitec.racevibe.app

internal class ToggleCheerFollowRef(private val activity: RaceVibeActivity) : (String, Boolean) -> Unit {
    override fun invoke(userId: String, follow: Boolean) {
        activity.toggleCheerFollow(userId, follow)
    }
}
