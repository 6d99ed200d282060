/*
 * Tracks loading of a public event catalog, a signed-in account's event list, per-event details
 * and invitation redemption, fetching each through EventCatalogService and recording a state value
 * for each. Public and account lists are held separately and merged by EventCatalogMerger each
 * time events is read, and detail lookups accept only ids found in that merged view. Failed
 * fetches keep earlier data: a failure with data already held reports OFFLINE, and a failure with
 * nothing held reports ERROR. Invitations run in two steps: beginInvitation normalizes the code
 * and sets Submitting, then completeInvitation calls the service with a token; redeemInvitation
 * chains both.
 */
package com.privitec.racevibe.app

class EventCatalogCoordinator(
    private val service: EventCatalogService,
    private val bundledCourses: BundledCourseSynthesis = BundledCourseSynthesis.None,
) {
    var publicState: EventCatalogLoadState = EventCatalogLoadState.IDLE
        private set

    var accountState: EventCatalogLoadState = EventCatalogLoadState.IDLE
        private set

    var invitationState: EventInvitationState = EventInvitationState.Idle
        private set

    private var publicEvents: List<EventSummary> = emptyList()
    private var accountEvents: List<AccessibleEvent> = emptyList()
    private val details = mutableMapOf<String, PublicEventDetail>()
    private val detailStates = mutableMapOf<String, EventDetailLoadState>()

    /**
     * Recomputed on every read, so it reflects the latest public and account lists;
     * beginDetailLoad and loadDetail scan it on each call.
     */
    val events: List<CatalogEvent>
        get() = EventCatalogMerger.merge(publicEvents, accountEvents)

    fun beginPublicLoad() {
        publicState = EventCatalogLoadState.LOADING
    }

    /**
     * publicEvents is replaced only on success, so after a failed refresh the previous list stays
     * visible. For example, three held events followed by a failure yield OFFLINE, while a failed
     * first load yields ERROR. Only AccountException is caught.
     */
    fun loadPublic(): EventCatalogLoadState {
        publicState = EventCatalogLoadState.LOADING
        publicState = try {
            publicEvents = service.publicEvents()
            EventCatalogLoadState.READY
        } catch (_: AccountException) {
            if (publicEvents.isEmpty()) {
                EventCatalogLoadState.ERROR
            } else {
                EventCatalogLoadState.OFFLINE
            }
        }
        return publicState
    }

    /**
     * Marks the id LOADING only when it appears in the merged events; unknown ids go straight to
     * ERROR without any fetch.
     */
    fun beginDetailLoad(eventId: String) {
        if (events.any { it.summary.eventId == eventId }) {
            detailStates[eventId] = EventDetailLoadState.LOADING
        } else {
            detailStates[eventId] = EventDetailLoadState.ERROR
        }
    }

    /**
     * True when the id is absent from the public list but present in the account list with
     * isListed false, so the detail must come from the token-based call.
     */
    fun hasAuthenticatedSummaryOnly(eventId: String): Boolean {
        return publicEvents.none { it.eventId == eventId } &&
            accountEvents.any { it.summary.eventId == eventId && !it.isListed }
    }

    fun loadDetail(eventId: String, token: String? = null): EventDetailLoadState {
        if (events.none { it.summary.eventId == eventId }) {
            detailStates[eventId] = EventDetailLoadState.ERROR
            return EventDetailLoadState.ERROR
        }

        detailStates[eventId] = EventDetailLoadState.LOADING
        val previous = details[eventId]
        detailStates[eventId] = try {
            // With no token, or if accessibleEvent yields null, this throws INVALID_SESSION, which
            // the catch below turns into ERROR or OFFLINE. The detail holds the summary plus at
            // most one course from bundledCourses.
            val loaded = if (hasAuthenticatedSummaryOnly(eventId)) {
                val event = token?.let { service.accessibleEvent(eventId, it) }
                    ?: throw AccountException(AccountFailure.INVALID_SESSION)
                PublicEventDetail(event.summary, listOfNotNull(bundledCourses.course(event)))
            } else {
                service.publicEvent(eventId)
            }
            // A response for a different id is rejected, so details never stores a mismatched
            // entry under eventId.
            if (loaded.event.eventId != eventId) {
                throw AccountException(AccountFailure.RESPONSE_REJECTED)
            }
            details[eventId] = loaded
            EventDetailLoadState.READY
        } catch (_: AccountException) {
            // previous was read before the fetch, so an earlier stored detail survives and is
            // reported OFFLINE.
            if (previous == null) {
                EventDetailLoadState.ERROR
            } else {
                EventDetailLoadState.OFFLINE
            }
        }
        return detailStates.getValue(eventId)
    }

    fun detailState(eventId: String): EventDetailLoadState =
        detailStates[eventId] ?: EventDetailLoadState.IDLE

    fun detail(eventId: String): PublicEventDetail? = details[eventId]

    /**
     * Unlike loadPublic, this sets ERROR or OFFLINE and then rethrows the AccountException, so
     * callers must catch it; accountEvents keeps its old value on failure.
     */
    fun loadAccount(token: String): EventCatalogLoadState {
        accountState = EventCatalogLoadState.LOADING
        return try {
            accountEvents = service.accountEvents(token)
            accountState = EventCatalogLoadState.READY
            accountState
        } catch (exception: AccountException) {
            accountState = if (accountEvents.isEmpty()) {
                EventCatalogLoadState.ERROR
            } else {
                EventCatalogLoadState.OFFLINE
            }
            throw exception
        }
    }

    /**
     * Resets the account list and both account-related states; publicEvents, details and
     * detailStates are left unchanged.
     */
    fun clearAccountAccess() {
        accountEvents = emptyList()
        accountState = EventCatalogLoadState.IDLE
        invitationState = EventInvitationState.Idle
    }

    /**
     * Returns the normalized code for completeInvitation, or null after recording EMPTY for blank
     * input or MALFORMED when EventInvitationCodePolicy rejects it.
     */
    fun beginInvitation(rawCode: String): String? {
        if (rawCode.isBlank()) {
            invitationState = EventInvitationState.Error(EventInvitationFailure.EMPTY)
            return null
        }
        val normalized = EventInvitationCodePolicy.normalized(rawCode)
        if (normalized == null) {
            invitationState = EventInvitationState.Error(EventInvitationFailure.MALFORMED)
            return null
        }
        invitationState = EventInvitationState.Submitting
        return normalized
    }

    fun completeInvitation(normalizedCode: String, token: String): EventInvitationState {
        // Requires a prior beginInvitation (state Submitting) and a code that normalizes to
        // itself; otherwise it reports MALFORMED without calling the service.
        if (invitationState != EventInvitationState.Submitting ||
            EventInvitationCodePolicy.normalized(normalizedCode) != normalizedCode
        ) {
            invitationState = EventInvitationState.Error(EventInvitationFailure.MALFORMED)
            return invitationState
        }

        val previous = accountEvents
        invitationState = try {
            val event = service.redeemInvitation(normalizedCode, token)
            val alreadyHeld = previous.any { it.summary.eventId == event.summary.eventId }
            // Replaces any entry with the same id instead of adding a duplicate, and alreadyHeld
            // reports whether the event was already in the list. accountState becomes READY even
            // if loadAccount never ran.
            accountEvents = previous.filterNot { it.summary.eventId == event.summary.eventId } + event
            accountState = EventCatalogLoadState.READY
            EventInvitationState.Granted(event.summary.eventId, alreadyHeld)
        } catch (exception: EventInvitationException) {
            // Restores the snapshot taken before the call.
            accountEvents = previous
            EventInvitationState.Error(exception.failure)
        } catch (exception: AccountException) {
            accountEvents = previous
            EventInvitationState.Error(
                when (exception.failure) {
                    AccountFailure.INVALID_SESSION -> EventInvitationFailure.INVALID_SESSION
                    AccountFailure.NETWORK_UNAVAILABLE -> EventInvitationFailure.NETWORK_UNAVAILABLE
                    AccountFailure.RESPONSE_REJECTED -> EventInvitationFailure.RESPONSE_REJECTED
                    else -> EventInvitationFailure.SERVICE_UNAVAILABLE
                },
            )
        }
        return invitationState
    }

    fun redeemInvitation(rawCode: String, token: String): EventInvitationState {
        // A rejected code returns the Error state set by beginInvitation without reaching the
        // service.
        val normalized = beginInvitation(rawCode) ?: return invitationState
        return completeInvitation(normalized, token)
    }

    /**
     * Records a failure directly, with no Submitting check.
     */
    fun failInvitation(failure: EventInvitationFailure): EventInvitationState {
        invitationState = EventInvitationState.Error(failure)
        return invitationState
    }

    fun resetInvitation() {
        invitationState = EventInvitationState.Idle
    }
}
