package com.privitec.racevibe.app

object AppShellTabPolicy {
    /**
     * BaseTabCount counts the tabs without STAFF, and MaximumTabCount counts STAFF too.
     */
    const val BaseTabCount = 4
    const val MaximumTabCount = 5

    /** The staff tab is shown only with a staff credential. */
    fun tabs(hasStaffCredential: Boolean): List<AppShellTab> =
        AppShellTab.entries.filter { it != AppShellTab.STAFF || hasStaffCredential }
}
