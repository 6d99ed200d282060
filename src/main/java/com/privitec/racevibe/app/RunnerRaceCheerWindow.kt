package com.privitec.racevibe.app

/**
 * The class-session band a cheer must fall inside to be shown in the
 * race-join inbox.
 *
 * Before any class start is known this is [All], so no cheer is hidden by an
 * undefined window. Once a start is known, only cheers stored at or after it
 * are shown, and [nextStartedAtMs] closes the band so the next class's cheers
 * are not shown here.
 */
data class RunnerRaceCheerWindow(
    val sessionRef: String?,
    val startedAtMs: Long?,
    val nextStartedAtMs: Long?,
) {
    /**
     * Half-open band: with start 1000 and next 2000, cheers stored at 1000 and 1999 pass and one
     * at 2000 does not. A null bound leaves that side open.
     */
    fun contains(storedAtMs: Long): Boolean {
        if (storedAtMs <= 0L) return true // unstamped: can't scope, don't hide
        if (startedAtMs != null && storedAtMs < startedAtMs) return false
        return nextStartedAtMs == null || storedAtMs < nextStartedAtMs
    }

    /** Newest first, by sequence. */
    fun filter(cheers: List<InboxCheer>): List<InboxCheer> =
        cheers.filter { contains(it.storedAtMs) }.sortedByDescending { it.sequence }

    companion object {
        val All = RunnerRaceCheerWindow(null, null, null)
    }
}
