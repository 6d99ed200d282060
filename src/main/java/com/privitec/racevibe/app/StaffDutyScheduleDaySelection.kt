package com.privitec.racevibe.app

/**
 * Holds a tapped date above the current-time-derived one for a short window, so a clock tick
 * cannot snap the selection straight back to the derived day.
 *
 * Stateless: the caller owns when a date is pinned.
 */
internal object StaffDutyScheduleDaySelection {

    /** A tapped date wins for this long, then yields to the derived day. */
    const val PinnedForMs: Long = 800L

    /**
     * A pin is already expired at exactly 800ms. A now earlier than pinnedAtMs keeps the pin live.
     */
    fun pinExpired(pinnedAtMs: Long, nowMs: Long): Boolean = nowMs - pinnedAtMs >= PinnedForMs

    /** Effective day: a live pin wins, otherwise the current-time-derived day. */
    fun resolve(observedDayMs: Long?, pinnedDayMs: Long?, pinnedAtMs: Long, nowMs: Long): Long? = when {
        // Returns null only when there is no live pin and no derived day.
        pinnedDayMs != null && !pinExpired(pinnedAtMs, nowMs) -> pinnedDayMs
        else -> observedDayMs
    }
}
