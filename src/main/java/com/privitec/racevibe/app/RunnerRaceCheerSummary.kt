/*
 * Holds the cheer block's counts, latest line and tap action. The unread dot appears only in the
 * READY state when there are unread cheers.
 */
package com.privitec.racevibe.app

internal data class RunnerRaceCheerSummary(
    val state: RunnerRaceCheerBlockState,
    val totalCount: Int,
    val unreadCount: Int,
    val textCount: Int,
    val audioCount: Int,
    val latestMessage: String?,
    val action: RunnerRaceCheerAction
) {
    val showsUnreadDot: Boolean
        get() = state == RunnerRaceCheerBlockState.READY && unreadCount > 0
}
