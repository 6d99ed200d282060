/*
 * Calls openRaceFromBar() on the held RaceVibeActivity each time it is invoked.
 */
package com.privitec.racevibe.app

internal class OpenRaceFromBarRef(private val activity: RaceVibeActivity) : () -> Unit {
    override fun invoke() {
        activity.openRaceFromBar()
    }
}
