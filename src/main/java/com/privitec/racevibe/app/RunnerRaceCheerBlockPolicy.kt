/*
 * Turns a runner's inbox cheers into the summary that the race cheer block displays.
 */
package com.privitec.racevibe.app

internal object RunnerRaceCheerBlockPolicy {
    fun summary(
        cheers: List<InboxCheer>,
        failed: Boolean = false,
        completed: Boolean = true
    ): RunnerRaceCheerSummary {
        // Cheers are sorted by descending sequence, so the first one is the newest.
        val ordered = ordered(cheers)
        val latest = ordered.firstOrNull()
        if (latest == null) {
            // With no cheers, failed takes priority over pending, and pending over empty. Only the
            // failed case offers RETRY.
            val state = when {
                failed -> RunnerRaceCheerBlockState.FAILED
                !completed -> RunnerRaceCheerBlockState.PENDING
                else -> RunnerRaceCheerBlockState.EMPTY
            }
            return RunnerRaceCheerSummary(
                state = state,
                totalCount = 0,
                unreadCount = 0,
                textCount = 0,
                audioCount = 0,
                latestMessage = null,
                action = if (failed) RunnerRaceCheerAction.RETRY else RunnerRaceCheerAction.NONE
            )
        }

        // Every cheer counts as text, and audioCount stays at zero.
        return RunnerRaceCheerSummary(
            state = RunnerRaceCheerBlockState.READY,
            totalCount = ordered.size,
            unreadCount = ordered.count { !it.read },
            textCount = ordered.size,
            audioCount = 0,
            latestMessage = firstLine(latest.message),
            action = RunnerRaceCheerAction.OPEN_SHEET
        )
    }

    fun ordered(cheers: List<InboxCheer>): List<InboxCheer> =
        cheers.sortedByDescending { it.sequence }

    fun firstLine(message: String): String =
        message.lineSequence().firstOrNull()?.trim().orEmpty().ifEmpty { message.trim() }
}
