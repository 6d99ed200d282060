package com.privitec.racevibe.app

import android.view.View
import android.widget.LinearLayout

internal class RaceVibeCheerPart(private val activity: RaceVibeActivity) {
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun page(): View = root
    fun onShown() = Unit
    fun loadHomeCache() = Unit
    fun homeStatus(): CachedSupporterRaceStatus? = null
    fun purge() = Unit
    fun selectCheerEvent(eventId: String) = Unit
    fun searchCheer(query: String) = Unit
    fun toggleCheerFollow(publicRef: String, follow: Boolean) = Unit
    fun submitCheer(publicRef: String, message: String) = Unit
    fun retryCheerSubmission() = Unit
    fun refreshCheerSubmission() = Unit
    fun queueCheerReload() = Unit
    fun mirrorSupporterHomeCache() = Unit
}
