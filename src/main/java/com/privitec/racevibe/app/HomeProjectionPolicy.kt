/*
 * Turns one HomeProjectionInput into a HomeProjection. A session that is not signed in maps
 * straight to a page state. Otherwise the account's runner event, supporter status and verified
 * staff role are picked from the catalog. Runner and staff share one ordering. The page state and
 * empty flag follow from the account catalog load state and what was found.
 */
package com.privitec.racevibe.app

object HomeProjectionPolicy {
    /**
     * Seven days in milliseconds. A start time further back than this, or in the future, yields no
     * elapsed text.
     */
    private const val MaximumActiveElapsedMs = 7L * 24L * 60L * 60L * 1_000L

    fun project(input: HomeProjectionInput): HomeProjection {
        // Any session other than SignedIn returns early with no account data and empty false. The
        // SignedIn branch inside the when only keeps it exhaustive.
        val signedIn = (input.session as? AccountSessionState.SignedIn)
            ?: return HomeProjection(
                page = when (input.session) {
                    AccountSessionState.Restoring -> HomePageState.LOADING
                    AccountSessionState.SignedOut -> HomePageState.SIGNED_OUT
                    is AccountSessionState.Failed -> HomePageState.ERROR
                    is AccountSessionState.SignedIn -> error("unreachable")
                },
                accountName = null,
                runner = null,
                supporter = null,
                staff = null,
                empty = false,
            )
        // Runner identities, supporter status and staff whose event is not in this map are
        // dropped, so every later getValue lookup finds its event.
        val eventsById = input.events.associateBy { it.summary.eventId }
        // Prefer in-progress, then upcoming, then completed events; earliest start first.
        val runner = input.runnerIdentities
            .filter { it.accountRef == signedIn.summary.accountRef }
            .filter { eventsById.containsKey(it.identity.eventId) }
            .minWithOrNull(
                compareBy(
                    { eventRank(eventsById.getValue(it.identity.eventId).summary.status) },
                    { eventsById.getValue(it.identity.eventId).summary.startsAtMs },
                    { it.identity.eventId },
                ),
            )
            ?.let { selectedIdentity ->
                runnerSummary(selectedIdentity, eventsById.getValue(selectedIdentity.identity.eventId), input)
            }

        // Supporter status is kept only when it belongs to the signed-in account and its event is
        // in the catalog.
        val supporter = input.supporterStatus
            ?.takeIf {
                it.accountScope == signedIn.summary.accountRef &&
                    eventsById.containsKey(it.eventId)
            }
            ?.let {
                HomeSupporterSummary(
                    eventId = it.eventId,
                    eventName = eventsById.getValue(it.eventId).summary.name,
                    publicRef = it.publicRef,
                    presentation = SupporterRacePresentationPolicy.present(it, input.nowMs),
                )
            }
        // distinctBy keeps the first accepted record per event before ranking. Rank beats start
        // time, so an IN_PROGRESS event wins over an UPCOMING one that starts earlier.
        val verifiedStaff = input.verifiedStaff
            .asSequence()
            .filter { staff -> HomeVerifiedStaffPolicy.accepted(staff, signedIn.summary.accountRef) }
            .filter { eventsById.containsKey(it.eventId) }
            .distinctBy { it.eventId }
            .minWithOrNull(
                compareBy(
                    { eventRank(eventsById.getValue(it.eventId).summary.status) },
                    { eventsById.getValue(it.eventId).summary.startsAtMs },
                    { it.eventId },
                ),
            )
            ?.let {
                HomeStaffSummary(
                    eventId = it.eventId,
                    eventName = eventsById.getValue(it.eventId).summary.name,
                    displayName = it.displayName,
                    roleTitle = it.roleTitle,
                )
            }

        // IDLE counts as loading, so the page stays LOADING until the account catalog load has
        // run.
        val loading = input.accountState == EventCatalogLoadState.IDLE ||
            input.accountState == EventCatalogLoadState.LOADING
        val failed = input.accountState == EventCatalogLoadState.ERROR
        val page = when {
            loading -> HomePageState.LOADING
            failed -> HomePageState.ERROR
            // Incomplete participation shows ERROR only when neither a runner nor a staff role was
            // found. Either one still yields READY.
            input.participationIncomplete &&
                runner == null &&
                verifiedStaff == null -> HomePageState.ERROR
            else -> HomePageState.READY
        }
        // empty is false on LOADING and ERROR pages. It is true only after a successful load found
        // no runner and no staff.
        val empty = page == HomePageState.READY && runner == null && verifiedStaff == null
        return HomeProjection(
            page = page,
            accountName = signedIn.summary.displayName,
            runner = runner,
            supporter = supporter,
            staff = verifiedStaff,
            empty = empty,
        )
    }

    private fun runnerSummary(
        scoped: ScopedRunnerIdentity,
        event: CatalogEvent,
        input: HomeProjectionInput,
    ): HomeRunnerSummary {
        val identity = scoped.identity
        val phase = input.lifecyclePhases[identity.eventId]
        // The course counts as keyed only when the prepared id for this event equals the
        // identity's course id. It matters only for the READY or missing phase.
        val hasKeyedCourse = input.preparedCourseIds[identity.eventId] == identity.courseId
        val state = when (phase) {
            RunnerTrackingLifecyclePhase.ACTIVE -> HomeRunnerState.ACTIVE
            RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING,
            is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE,
            -> HomeRunnerState.FINISHING
            RunnerTrackingLifecyclePhase.COMPLETED -> HomeRunnerState.FINISHED
            RunnerTrackingLifecyclePhase.STARTING -> HomeRunnerState.STARTING
            is RunnerTrackingLifecyclePhase.FAILED -> HomeRunnerState.ERROR
            RunnerTrackingLifecyclePhase.READY, null ->
                if (hasKeyedCourse) HomeRunnerState.READY else HomeRunnerState.COURSE_REQUIRED
        }
        // Elapsed text exists only while tracking is active or draining. Other states get null
        // even when a start time is recorded.
        val elapsed = if (state == HomeRunnerState.ACTIVE || state == HomeRunnerState.FINISHING) {
            activeElapsed(input.lifecycleStartedAtMs[identity.eventId], input.nowMs)
        } else {
            null
        }
        return HomeRunnerSummary(
            eventId = identity.eventId,
            eventName = event.summary.name,
            eventStatus = event.summary.status,
            bib = identity.bib,
            courseLabel = identity.courseLabel,
            state = state,
            elapsedText = elapsed,
        )
    }

    private fun activeElapsed(startedAtMs: Long?, nowMs: Long): String? {
        val started = startedAtMs?.takeIf { it > 0L } ?: return null
        val delta = nowMs - started
        // A negative delta, where the clock is behind the start, and a delta beyond seven days
        // both give null.
        if (delta !in 0L..MaximumActiveElapsedMs) return null
        // Hours do not wrap at 24. For example, 90,061,000 ms is 90,061 s, which formats as
        // 25:01:01.
        val seconds = delta / 1000L
        return "%02d:%02d:%02d".format(
            seconds / 3600L,
            seconds / 60L % 60L,
            seconds % 60L,
        )
    }

    /**
     * A lower rank sorts first in both minWithOrNull comparators.
     */
    private fun eventRank(status: EventStatus): Int =
        when (status) {
            EventStatus.IN_PROGRESS -> 0
            EventStatus.UPCOMING -> 1
            EventStatus.COMPLETED -> 2
        }
}
