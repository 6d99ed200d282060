/*
 * Returns the single requested binding whose event, account, session epoch, course and session
 * reference all equal the given values.
 */
package com.privitec.racevibe.app

object RunnerRaceMetricsBindingPolicy {
    fun exact(
        eventId: String,
        accountRef: String,
        sessionEpoch: String,
        courseId: String,
        sessionRef: String,
        requested: Collection<RunnerLocationOutboxBinding>,
    ): RunnerLocationOutboxBinding? = requested.filter {
        // Device id and start time are not compared, and two or more matches yield null, just as
        // no match does.
        it.eventId == eventId &&
            it.accountRef == accountRef &&
            it.sessionEpoch == sessionEpoch &&
            it.courseId == courseId &&
            it.sessionRef == sessionRef
    }.singleOrNull()
}
