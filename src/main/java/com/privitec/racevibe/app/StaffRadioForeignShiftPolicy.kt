/*
 * Yields the running event id only while a shift is active and a non-null panel event id differs
 * from it; otherwise null.
 */
package com.privitec.racevibe.app

object StaffRadioForeignShiftPolicy {
    fun resolve(
        shiftActive: Boolean,
        runningEventId: String?,
        panelEventId: String?,
    ): String? {
        if (!shiftActive) {
            return null
        }
        return runningEventId?.takeIf { eventId ->
            panelEventId?.let { expected -> eventId != expected } ?: false
        }
    }
}
