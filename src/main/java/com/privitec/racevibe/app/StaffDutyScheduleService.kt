package com.privitec.racevibe.app

/** Fetches the published duty schedule for an event. */
interface StaffDutyScheduleService {
    /**
     * Failures raise StaffDutyScheduleException; a successful call never returns null.
     */
    @Throws(StaffDutyScheduleException::class)
    fun staffDutySchedule(eventSlug: String, token: String?): StaffDutyScheduleBody
}
