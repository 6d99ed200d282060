/*
 * Turns participation input into what the view shows. A session that is not signed in ends early
 * with empty lists and LOADING, SIGNED_OUT or ERROR. When signed in, the account's runner
 * identities and accepted staff entries are joined to events by id, and entries with no matching
 * event are dropped. Both lists are ordered by event status, then start time, then event id, and
 * hold at most one row per event.
 */
package com.privitec.racevibe.app

object MyParticipationProjectionPolicy {
    fun project(input: MyParticipationInput): MyParticipationProjection {
        val signedIn = when (val session = input.session) {
            AccountSessionState.Restoring -> return empty(MyParticipationState.LOADING)
            AccountSessionState.SignedOut -> return empty(MyParticipationState.SIGNED_OUT)
            is AccountSessionState.Failed -> return empty(MyParticipationState.ERROR)
            is AccountSessionState.SignedIn -> session
        }
        val eventsById = input.events.associateBy { it.summary.eventId }
        val runners = input.runnerIdentities
            .asSequence()
            .filter { it.accountRef == signedIn.summary.accountRef }
            .mapNotNull { scoped -> eventsById[scoped.identity.eventId]?.summary?.let { event -> MyRunnerParticipation(scoped.identity.eventId, event.name, scoped.identity.bib, scoped.identity.courseLabel) to event } }
            .sortedWith(compareBy<Pair<MyRunnerParticipation, EventSummary>>({ eventStatusRank(it.second.status) }, { it.second.startsAtMs }, { it.first.eventId }))
            .map { it.first }
            .distinctBy { it.eventId }
            .toList()
        val staff = input.verifiedStaff
            .asSequence()
            .filter { HomeVerifiedStaffPolicy.accepted(it, signedIn.summary.accountRef) && eventsById[it.eventId] != null }
            .distinctBy { it.eventId }
            .map { it to eventsById.getValue(it.eventId).summary }
            .sortedWith(compareBy({ eventStatusRank(it.second.status) }, { it.second.startsAtMs }, { it.first.eventId }))
            .map { (assignment, event) -> HomeStaffSummary(assignment.eventId, event.name, assignment.displayName, assignment.roleTitle) }
            .toList()
        val state = when {
            // Incomplete input with at least one row still gives READY, with partial set to true.
            input.participationIncomplete && runners.isEmpty() && staff.isEmpty() -> MyParticipationState.ERROR
            runners.isEmpty() && staff.isEmpty() -> MyParticipationState.EMPTY
            else -> MyParticipationState.READY
        }
        return MyParticipationProjection(state, runners, staff, input.participationIncomplete)
    }

    /**
     * For example, an in-progress event that starts later still sorts before an upcoming one,
     * because its rank is 0 and the upcoming event's is 1.
     */
    private fun eventStatusRank(status: EventStatus): Int = when (status) {
        EventStatus.IN_PROGRESS -> 0
        EventStatus.UPCOMING -> 1
        EventStatus.COMPLETED -> 2
    }

    /**
     * Early states always report partial as false.
     */
    private fun empty(state: MyParticipationState) = MyParticipationProjection(state, emptyList(), emptyList(), false)
}
