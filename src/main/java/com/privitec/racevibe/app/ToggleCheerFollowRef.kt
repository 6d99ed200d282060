package com.privitec.racevibe.app

/**
 * Passes the runner's public ref and follow flag through unchanged.
 */
internal class ToggleCheerFollowRef(private val activity: RaceVibeActivity) : (String, Boolean) -> Unit {
    override fun invoke(publicRef: String, follow: Boolean) {
        activity.toggleCheerFollow(publicRef, follow)
    }
}
