/*
 * Holds the selected tab, plus an optional open event and the tab it returns to.
 */
package com.privitec.racevibe.app

internal data class AppShellNavigationState(
    val selectedTab: AppShellTab,
    val detailEventId: String? = null,
    val detailReturnTab: AppShellTab = AppShellTab.EVENTS,
) {
    val showingDetail: Boolean
        get() = detailEventId != null
}
