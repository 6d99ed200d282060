package com.privitec.racevibe.app

/**
 * Passes the runner's public ref and message through unchanged.
 */
internal class SubmitCheerRef(private val activity: RaceVibeActivity) : (String, String) -> Unit {
    override fun invoke(publicRef: String, message: String) {
        activity.submitCheer(publicRef, message)
    }
}
