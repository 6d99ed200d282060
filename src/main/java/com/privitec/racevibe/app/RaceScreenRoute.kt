/*
 * Tracks whether race mode shows the full race screen or the persistent bar. The bar can only be
 * reached through leaveToHome. Any race mode change, or a start that follows a stop, brings back
 * the full screen. restore applies saved state and clears any pending return.
 */
package com.privitec.racevibe.app

/**
 * Race visibility contract: whether the full race surface is presented or the
 * persistent bar is offered instead.
 */
class RaceScreenRoute {
    var showsRaceScreen = true
        private set

    private var returnsToRaceOnForeground = false

    fun leaveToHome(
        phase: RunnerTrackingLifecyclePhase,
        finishRequestedAtMs: Long? = null,
        nowMs: Long = Long.MAX_VALUE,
    ) {
        // When the policy hides the exit button, the call does nothing and the full screen stays.
        if (!RaceExitPolicy.showsExitButton(phase, finishRequestedAtMs, nowMs)) return
        showsRaceScreen = false
    }

    fun returnToRace() {
        showsRaceScreen = true
        returnsToRaceOnForeground = false
    }

    fun raceModeDidChange() = returnToRace()

    fun activityDidStop() {
        returnsToRaceOnForeground = true
    }

    fun activityDidStart() {
        if (returnsToRaceOnForeground) returnToRace()
    }

    fun restore(showsRaceScreen: Boolean) {
        this.showsRaceScreen = showsRaceScreen
        returnsToRaceOnForeground = false
    }

    fun presentsRaceScreen(presentsRaceMode: Boolean): Boolean =
        presentsRaceMode && showsRaceScreen

    fun presentsPersistentBar(presentsRaceMode: Boolean): Boolean =
        presentsRaceMode && !showsRaceScreen
}
