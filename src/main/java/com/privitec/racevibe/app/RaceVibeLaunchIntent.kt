/*
 * Turns launch intent extras into an app shell tab or staff detail; a null extra gives null.
 */
package com.privitec.racevibe.app

internal object RaceVibeLaunchIntent {
    const val EXTRA_OPEN_TAB = "com.privitec.racevibe.extra.OPEN_TAB"
    const val TAB_MY = "my"
    const val EXTRA_STAFF_DETAIL = "com.privitec.racevibe.extra.STAFF_DETAIL"

    /**
     * Only a root tab with an exactly matching wire value is returned.
     */
    fun tabFor(extra: String?): AppShellTab? =
        extra?.let { value ->
            AppShellTab.entries.firstOrNull { it.wire == value && it.isRoot }
        }

    fun staffDetailFor(extra: String?): StaffSpaceDetail? =
        extra?.let(StaffSpaceDetail::fromWire)
}
