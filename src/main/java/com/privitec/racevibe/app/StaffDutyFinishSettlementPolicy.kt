package com.privitec.racevibe.app

/**
 * Which unconfirmed finishes the duty screen retries, and which failures end the retrying.
 */
object StaffDutyFinishSettlementPolicy {

    /** Only this event's rows on the reserved staff course. */
    fun dutyRows(
        eventId: String,
        rows: List<RunnerRaceUnconfirmedFinish>,
    ): List<RunnerRaceUnconfirmedFinish> = rows.filter {
        it.eventId == eventId && it.courseId == RunnerTrackingLifecycleContract.DutyCourseId
    }

    /**
     * True when a retry of the same finish can never succeed, so the row is forgotten. Session,
     * network, service and response failures stay in the ledger for a later attempt.
     */
    fun clearsLedger(error: Throwable): Boolean =
        when ((error as? RunnerTrackingLifecycleException)?.failure) {
            null,
            RunnerTrackingLifecycleFailure.INVALID_SESSION,
            RunnerTrackingLifecycleFailure.RESPONSE_REJECTED,
            RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE -> false
            else -> true
        }
}
