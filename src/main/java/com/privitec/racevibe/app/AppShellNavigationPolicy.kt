/*
 * Builds immutable navigation states from saved wire strings and user actions, returning a new
 * AppShellNavigationState for each transition instead of changing one. restore rebuilds state
 * after relaunch, the tab and detail methods move between root tabs and an event detail, and back
 * closes a detail, falls to HOME, or returns null. Every detail return tab passes through
 * detailReturnTab, so CHEER becomes EVENTS.
 */
package com.privitec.racevibe.app

internal object AppShellNavigationPolicy {
    fun restore(
        selectedWire: String?,
        detailEventId: String?,
        detailReturnWire: String?,
    ): AppShellNavigationState {
        // When "detail" was saved, the saved return wire picks the tab in place of the selected
        // wire.
        val restoredSelection = if (selectedWire == "detail") {
            AppShellTab.rootFromWire(detailReturnWire)
        } else {
            AppShellTab.rootFromWire(selectedWire)
        }
        val restoredReturn = detailReturnTab(
            if (selectedWire == "detail") {
                detailReturnWire
            } else {
                restoredSelection.wire
            },
        )

        // An id that fails the slug check drops the detail and keeps restoredSelection alone; a
        // valid id shows the detail over the normalized return tab, so a saved CHEER return
        // restores as EVENTS.
        return detailEventId
            ?.takeIf(EventCatalogDecoder::validEventSlug)
            ?.let { eventId ->
                AppShellNavigationState(
                    selectedTab = restoredReturn,
                    detailEventId = eventId,
                    detailReturnTab = restoredReturn,
                )
            }
            ?: AppShellNavigationState(selectedTab = restoredSelection)
    }

    fun selectTab(tab: AppShellTab): AppShellNavigationState =
        AppShellNavigationState(if (tab.isRoot) tab else AppShellTab.HOME)

    fun selectTab(
        current: AppShellNavigationState,
        tab: AppShellTab,
    ): AppShellNavigationState = when {
        !tab.isRoot -> current
        // Selecting the current tab while a detail is open still builds a new state, which closes
        // the detail.
        current.showingDetail || current.selectedTab != tab -> AppShellNavigationState(tab)
        else -> current
    }

    fun openEventDetail(
        current: AppShellNavigationState,
        eventId: String,
        returnTab: AppShellTab = current.selectedTab,
    ): AppShellNavigationState? {
        if (!EventCatalogDecoder.validEventSlug(eventId)) return null
        // Passing through the wire string applies the same CHEER-to-EVENTS rule that restore uses.
        val normalizedReturn = detailReturnTab(returnTab.wire)
        return AppShellNavigationState(
            selectedTab = normalizedReturn,
            detailEventId = eventId,
            detailReturnTab = normalizedReturn,
        )
    }

    fun closeDetail(current: AppShellNavigationState): AppShellNavigationState =
        AppShellNavigationState(current.detailReturnTab)

    fun back(current: AppShellNavigationState): AppShellNavigationState? = when {
        current.showingDetail -> closeDetail(current)
        // A non-HOME root goes back to HOME first; null at HOME with no detail means nothing is
        // left to go back to.
        current.selectedTab != AppShellTab.HOME -> AppShellNavigationState(AppShellTab.HOME)
        else -> null
    }

    fun accountBoundary(): AppShellNavigationState =
        AppShellNavigationState(AppShellTab.MY)

    fun afterInitialSignedOutRestore(
        initial: AppShellNavigationState,
        current: AppShellNavigationState,
    ): AppShellNavigationState =
        initial.takeIf {
            // Keeps the initial plain HOME state only when current equals the MY account boundary;
            // otherwise current wins.
            it == AppShellNavigationState(AppShellTab.HOME) &&
                current == accountBoundary()
        } ?: current

    private fun detailReturnTab(wire: String?): AppShellTab =
        when (val restored = AppShellTab.rootFromWire(wire)) {
            // A detail opened from Cheer returns to Events.
            AppShellTab.CHEER -> AppShellTab.EVENTS
            else -> restored
        }
}
