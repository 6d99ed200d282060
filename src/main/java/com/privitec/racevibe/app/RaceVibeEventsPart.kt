package com.privitec.racevibe.app

import android.view.View
import android.widget.LinearLayout

internal class RaceVibeEventsPart(private val activity: RaceVibeActivity) {
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun publicState(): EventCatalogLoadState = EventCatalogLoadState.IDLE
    fun accountState(): EventCatalogLoadState = EventCatalogLoadState.IDLE
    fun events(): List<CatalogEvent> = emptyList()
    fun eventName(eventId: String): String = eventId
    fun loadPublic() = Unit
    fun loadAccount(token: String, then: () -> Unit) = then()
    fun onShown() = Unit
    fun onDetailOpened(eventId: String) = Unit
    fun catalogPage(): View = root
    fun detailPage(eventId: String): View = root
    fun showEventInvitation() = Unit
    fun submitEventInvitation(code: String) = Unit
    fun dismissDialogs() = Unit
    fun purge() = Unit
}
