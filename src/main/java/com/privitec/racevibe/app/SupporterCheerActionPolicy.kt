package com.privitec.racevibe.app

/**
 * Supporter Cheer mutation guard.
 *
 * An already-followed runner can still be toggled after the supporter window
 * closes; new follows need an open window. Searching is allowed only while
 * not locked.
 */
object SupporterCheerActionPolicy {
    /**
     * An already-followed runner always returns true, so unfollowing works in any window state.
     */
    fun canToggleFollow(
        followed: Boolean,
        window: SupporterWindow,
    ): Boolean = followed || window.state == SupporterWindowState.OPEN

    fun canSearch(locked: Boolean): Boolean = !locked
}
