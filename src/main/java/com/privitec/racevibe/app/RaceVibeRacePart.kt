package com.privitec.racevibe.app

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

/** The runner's race in RaceVibeActivity: start and finish, the race screen, its bar and result. */
internal class RaceVibeRacePart(private val activity: RaceVibeActivity) {
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun restore(state: Bundle) = Unit
    fun save(state: Bundle) = Unit
    fun onStart() = Unit
    fun onStop() = Unit
    fun dismissDialogs() = Unit
    fun purge() = Unit

    fun lifecyclePhases(): Map<String, RunnerTrackingLifecyclePhase> = emptyMap()
    fun lifecycleStartedAtMs(): Map<String, Long> = emptyMap()
    fun presentsRaceMode(): Boolean = false
    fun phase(): RunnerTrackingLifecyclePhase = RunnerTrackingLifecyclePhase.COMPLETED
    fun finishRequestedAtMs(): Long? = null
    fun raceScreen(): View = root
    fun bindRaceBar(bar: RacePersistentBarView, onOpen: () -> Unit) = Unit
    fun dismissResult() = Unit
}
