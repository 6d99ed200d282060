/*
 * Fetches an event's progress snapshot, optionally for one course, with a token; may throw
 * StaffRaceProgressException.
 */
package com.privitec.racevibe.app

fun interface StaffRaceProgressService {
    @Throws(StaffRaceProgressException::class)
    fun staffRaceProgress(
        eventId: String,
        courseId: String?,
        token: String,
    ): StaffRaceProgressSnapshot
}
