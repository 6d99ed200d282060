/*
 * Keeps one supporter's cheer session for a single account and event in memory: the cheer
 * availability, the follow snapshot, the followed runners' snapshots, runner search results and
 * one text-cheer submission. beginLoad binds the account and event, and load fetches from
 * SupporterService, checks that every response names the bound event, then saves a copy to
 * SupporterCheerCache or falls back to that copy when the service fails. Each service-calling
 * method takes a commit function that wraps its state writes; the default runs the block and
 * returns true. Submission runs in order beginSubmission or beginRetrySubmission, then submit,
 * then refreshSubmission, with pendingDraft carried between them.
 */
package com.privitec.racevibe.app

class SupporterCheerCoordinator(
    private val service: SupporterService,
    private val cache: SupporterCheerCache
) {
    /**
     * READY is required by search, follow, unfollow and beginSubmission, so an OFFLINE session
     * shows cached data but allows none of those actions.
     */
    var state = SupporterCheerLoadState.IDLE
        private set
    var searchState = SupporterSearchState.IDLE
        private set
    /**
     * Together with eventId this is the binding; beginLoad wipes all other memory when either
     * value changes.
     */
    var accountRef: String? = null
        private set
    var eventId: String? = null
        private set
    var availability: CheerAvailability? = null
        private set
    var follows: SupporterFollowSnapshot? = null
        private set
    var runners: List<SupporterRunnerSnapshot> = emptyList()
        private set
    var searchResults: List<SupporterSearchRunner> = emptyList()
        private set
    /**
     * Shared by load, search and follow errors; submission errors go to submissionFailure instead.
     */
    var failure: SupporterFailure? = null
        private set
    var submissionState = CheerSubmissionState.IDLE
        private set
    var submissionReceipt: CheerReceipt? = null
        private set
    var submissionFailure: SupporterFailure? = null
        private set

    /**
     * The draft being sent. It survives an UNCERTAIN result so a resend reuses its
     * clientRequestId, and it is cleared on acceptance or on a definite error.
     */
    private var pendingDraft: CheerDraft? = null

    fun beginLoad(accountRef: String, eventId: String) {
        // Invalid input sets ERROR but keeps the current binding and any data already loaded for
        // it.
        if (!validBinding(accountRef, eventId)) {
            state = SupporterCheerLoadState.ERROR
            this.failure = SupporterFailure.INVALID_INPUT
            return
        }
        // Reloading the same account and event keeps the earlier availability, follows and runners
        // visible while LOADING; on the first call both fields are null, so the reset runs on
        // empty memory.
        if (this.accountRef != accountRef || this.eventId != eventId) resetMemory()
        this.accountRef = accountRef
        this.eventId = eventId
        state = SupporterCheerLoadState.LOADING
        failure = null
    }

    fun load(
        accountRef: String,
        eventId: String,
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): SupporterCheerLoadState {
        // If commit declines to run beginLoad, or the binding was rejected, no service call is
        // made and the current state is returned.
        if (!commit { beginLoad(accountRef, eventId) } || state == SupporterCheerLoadState.ERROR) return state
        return try {
            val nextAvailability = service.cheerAvailability(eventId, token)
            val nextFollows = service.listFollows(eventId, token)
            // A response naming another event fails require, which throws IllegalArgumentException
            // and ends in RESPONSE_REJECTED.
            requireBinding(nextAvailability, nextFollows, eventId)
            // With no follows the snapshot call is skipped; the empty list then passes
            // requireRunnerSet.
            val nextRunners = if (nextFollows.publicRefs.isEmpty()) emptyList()
            else service.followingSnapshot(eventId, nextFollows.publicRefs, token)
            requireRunnerSet(nextFollows, nextRunners)
            commit {
                availability = nextAvailability
                follows = nextFollows
                runners = nextRunners
                failure = null
                state = SupporterCheerLoadState.READY
                // The cache is written inside the commit block, so a declined commit neither
                // changes memory nor saves.
                cache.save(CachedSupporterCheer(accountRef, eventId, nextAvailability, nextFollows, nextRunners))
            }
            // If this commit was declined, state is still LOADING from beginLoad.
            state
        } catch (error: SupporterException) {
            onFailure(error.failure)
            commit {
                this.failure = error.failure
                val cached = cache.restore(accountRef, eventId)
                if (cached == null) state = SupporterCheerLoadState.ERROR
                else {
                    availability = cached.availability
                    follows = cached.follows
                    runners = cached.runners
                    state = SupporterCheerLoadState.OFFLINE
                }
            }
            state
        } catch (_: IllegalArgumentException) {
            onFailure(SupporterFailure.RESPONSE_REJECTED)
            commit {
                failure = SupporterFailure.RESPONSE_REJECTED
                state = SupporterCheerLoadState.ERROR
            }
            state
        }
    }

    fun beginSearch() {
        searchState = SupporterSearchState.LOADING
    }

    fun search(
        query: String,
        courseId: String?,
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): SupporterSearchState {
        // Validation runs on the raw query, and the service receives it trimmed.
        val currentEvent = eventId ?: return searchError(SupporterFailure.INVALID_INPUT)
        if (state != SupporterCheerLoadState.READY || !validSupporterQuery(query)) {
            return searchError(SupporterFailure.INVALID_INPUT)
        }
        searchState = SupporterSearchState.LOADING
        return try {
            val result = service.searchRunners(currentEvent, query.trim(), courseId, token)
            // A single runner from another event rejects the whole result, and searchError then
            // empties searchResults.
            require(result.runners.all { it.eventId == currentEvent })
            commit {
                searchResults = result.runners
                failure = null
                searchState = SupporterSearchState.READY
            }
            searchState
        } catch (error: SupporterException) {
            onFailure(error.failure)
            commit { searchError(error.failure) }
            searchState
        } catch (_: IllegalArgumentException) {
            onFailure(SupporterFailure.RESPONSE_REJECTED)
            commit { searchError(SupporterFailure.RESPONSE_REJECTED) }
            searchState
        }
    }

    fun follow(
        publicRef: String,
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): SupporterCheerLoadState {
        // Only follow checks the supporter window, and a missing snapshot counts as closed;
        // unfollow goes straight to mutate. A refusal sets failure only and leaves state
        // unchanged.
        if (follows?.supporterWindow?.state != SupporterWindowState.OPEN) {
            return mutationError(SupporterFailure.WINDOW_CLOSED)
        }
        return mutate(publicRef, token, commit, onFailure) { event, ref ->
            service.createFollow(event, ref, token)
        }
    }

    fun unfollow(
        publicRef: String,
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): SupporterCheerLoadState = mutate(publicRef, token, commit, onFailure) { event, ref ->
        service.deleteFollow(event, ref, token)
    }

    fun beginSubmission(publicRef: String, rawMessage: String): CheerDraft? {
        val currentEvent = eventId ?: return submissionError(SupporterFailure.INVALID_INPUT)
        // A message that normalize turns into null is INVALID_INPUT, and submissionError also
        // drops any pending draft.
        val message = CheerMessagePolicy.normalize(rawMessage)
            ?: return submissionError(SupporterFailure.INVALID_INPUT)
        // Any missing binding, unfollowed runner or disallowed text cheer is reported as
        // WINDOW_CLOSED.
        if (state != SupporterCheerLoadState.READY ||
            follows?.eventId != currentEvent ||
            publicRef !in follows.orEmptyRefs() ||
            availability?.eventId != currentEvent ||
            availability?.allowsTextCheer != true
        ) return submissionError(SupporterFailure.WINDOW_CLOSED)
        // The previous draft is reused only after an UNCERTAIN attempt with the same runner and
        // the same normalized text. For example, resending identical text after a network drop
        // sends the old clientRequestId again, while changed text gets a new id.
        val draft = pendingDraft?.takeIf {
            submissionState == CheerSubmissionState.UNCERTAIN &&
                it.publicRef == publicRef &&
                it.message == message
        } ?: CheerDraft(publicRef, CheerMessagePolicy.newClientRequestId(), message)
        pendingDraft = draft
        submissionReceipt = null
        submissionFailure = null
        submissionState = CheerSubmissionState.SUBMITTING
        return draft
    }

    /**
     * Returns null and changes nothing unless an UNCERTAIN draft is pending.
     */
    fun beginRetrySubmission(): CheerDraft? {
        val draft = pendingDraft ?: return null
        if (submissionState != CheerSubmissionState.UNCERTAIN) return null
        submissionFailure = null
        submissionState = CheerSubmissionState.SUBMITTING
        return draft
    }

    fun submit(
        draft: CheerDraft,
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): CheerSubmissionState {
        // submissionError returns null, so the run block returns submissionState itself.
        val currentEvent = eventId ?: run {
            submissionError(SupporterFailure.INVALID_INPUT)
            return submissionState
        }
        // One of the begin methods must come first: it sets SUBMITTING and pendingDraft, and the
        // draft passed in must equal that pending draft. The message must already be in normalized
        // form, and the runner must still be followed.
        if (submissionState != CheerSubmissionState.SUBMITTING ||
            pendingDraft != draft ||
            !validPublicRef(draft.publicRef) ||
            !validClientRequestId(draft.clientRequestId) ||
            CheerMessagePolicy.normalize(draft.message) != draft.message ||
            draft.publicRef !in follows.orEmptyRefs()
        ) {
            submissionError(SupporterFailure.INVALID_INPUT)
            return submissionState
        }
        return try {
            // Availability is fetched again just before sending; a closed window throws
            // WINDOW_CLOSED, which the catch below turns into ERROR with the draft dropped.
            val nextAvailability = service.cheerAvailability(currentEvent, token)
            require(nextAvailability.eventId == currentEvent)
            if (!nextAvailability.allowsTextCheer) throw SupporterException(SupporterFailure.WINDOW_CLOSED)
            val receipt = service.createCheer(currentEvent, draft, token)
            // The receipt must name the bound event and the draft's runner.
            require(receipt.eventId == currentEvent && receipt.publicRef == draft.publicRef)
            commit {
                availability = nextAvailability
                submissionReceipt = receipt
                pendingDraft = null
                submissionFailure = null
                submissionState = CheerSubmissionState.ACCEPTED
            }
            submissionState
        } catch (error: SupporterException) {
            onFailure(error.failure)
            commit {
                submissionFailure = error.failure
                // Only NETWORK_UNAVAILABLE keeps the draft as UNCERTAIN for a resend; every other
                // failure drops it and sets ERROR.
                if (error.failure == SupporterFailure.NETWORK_UNAVAILABLE) {
                    submissionState = CheerSubmissionState.UNCERTAIN
                } else {
                    pendingDraft = null
                    submissionState = CheerSubmissionState.ERROR
                }
            }
            submissionState
        } catch (_: IllegalArgumentException) {
            onFailure(SupporterFailure.RESPONSE_REJECTED)
            commit {
                pendingDraft = null
                submissionFailure = SupporterFailure.RESPONSE_REJECTED
                submissionState = CheerSubmissionState.ERROR
            }
            submissionState
        }
    }

    fun refreshSubmission(
        token: String,
        commit: (() -> Unit) -> Boolean = { it(); true },
        onFailure: (SupporterFailure) -> Unit = {}
    ): CheerSubmissionState {
        // Does nothing without a binding and a receipt, so it only follows up a cheer that was
        // already accepted.
        val currentEvent = eventId ?: return submissionState
        val receipt = submissionReceipt ?: return submissionState
        return try {
            val refreshed = service.cheerStatus(currentEvent, receipt.cheerRef, token)
            // The refreshed status must match the event, cheerRef and publicRef of the stored
            // receipt.
            require(
                refreshed.eventId == currentEvent &&
                    refreshed.cheerRef == receipt.cheerRef &&
                    refreshed.publicRef == receipt.publicRef
            )
            commit {
                submissionReceipt = refreshed
                submissionFailure = null
                submissionState = CheerSubmissionState.ACCEPTED
            }
            submissionState
        } catch (error: SupporterException) {
            onFailure(error.failure)
            // Failures record submissionFailure only and keep the existing receipt and state.
            commit { submissionFailure = error.failure }
            submissionState
        } catch (_: IllegalArgumentException) {
            onFailure(SupporterFailure.RESPONSE_REJECTED)
            commit { submissionFailure = SupporterFailure.RESPONSE_REJECTED }
            submissionState
        }
    }

    fun resetSubmission() {
        // A SUBMITTING or UNCERTAIN draft is kept here; clear or a new binding still removes it.
        if (submissionState == CheerSubmissionState.SUBMITTING ||
            submissionState == CheerSubmissionState.UNCERTAIN
        ) return
        submissionState = CheerSubmissionState.IDLE
        submissionReceipt = null
        submissionFailure = null
        pendingDraft = null
    }

    fun clear() {
        // Memory is reset even when clearing the cache fails; the failure is rethrown afterwards.
        val cleared = runCatching { cache.clear() }
        resetMemory()
        cleared.getOrThrow()
    }

    private fun mutate(
        publicRef: String,
        token: String,
        commit: (() -> Unit) -> Boolean,
        onFailure: (SupporterFailure) -> Unit,
        operation: (String, String) -> SupporterFollowSnapshot
    ): SupporterCheerLoadState {
        // Both follow and unfollow require the binding, a valid reference and READY before the
        // operation runs.
        val currentAccount = accountRef ?: return mutationError(SupporterFailure.INVALID_INPUT)
        val currentEvent = eventId ?: return mutationError(SupporterFailure.INVALID_INPUT)
        if (!validPublicRef(publicRef) || state != SupporterCheerLoadState.READY) {
            return mutationError(SupporterFailure.INVALID_INPUT)
        }
        return try {
            // The operation returns the full new follow snapshot, so snapshots are fetched again
            // for every followed runner, not just the changed one.
            val nextFollows = operation(currentEvent, publicRef)
            require(nextFollows.eventId == currentEvent)
            val nextRunners = if (nextFollows.publicRefs.isEmpty()) emptyList()
            else service.followingSnapshot(currentEvent, nextFollows.publicRefs, token)
            requireRunnerSet(nextFollows, nextRunners)
            // READY is reached only through load, which sets availability together with it, so the
            // value kept in memory is cached again with the new follows.
            val nextAvailability = availability ?: error("availability")
            commit {
                follows = nextFollows
                runners = nextRunners
                failure = null
                state = SupporterCheerLoadState.READY
                cache.save(
                    CachedSupporterCheer(
                        currentAccount,
                        currentEvent,
                        nextAvailability,
                        nextFollows,
                        nextRunners
                    )
                )
            }
            state
        } catch (error: SupporterException) {
            onFailure(error.failure)
            // On failure the previous follows, runners and READY state stay; only failure is set.
            commit { mutationError(error.failure) }
            state
        } catch (_: IllegalArgumentException) {
            onFailure(SupporterFailure.RESPONSE_REJECTED)
            commit { mutationError(SupporterFailure.RESPONSE_REJECTED) }
            state
        }
    }

    private fun searchError(value: SupporterFailure): SupporterSearchState {
        failure = value
        searchResults = emptyList()
        searchState = SupporterSearchState.ERROR
        return searchState
    }

    /**
     * Leaves state as it was, so a refused action does not leave the loaded session.
     */
    private fun mutationError(value: SupporterFailure): SupporterCheerLoadState {
        failure = value
        return state
    }

    /**
     * Resets the whole submission, including any receipt from an earlier cheer.
     */
    private fun submissionError(value: SupporterFailure): CheerDraft? {
        pendingDraft = null
        submissionReceipt = null
        submissionFailure = value
        submissionState = CheerSubmissionState.ERROR
        return null
    }

    /**
     * A missing snapshot counts as following no one.
     */
    private fun SupporterFollowSnapshot?.orEmptyRefs(): List<String> = this?.publicRefs ?: emptyList()

    private fun requireBinding(
        availability: CheerAvailability,
        follows: SupporterFollowSnapshot,
        eventId: String
    ) {
        require(availability.eventId == eventId && follows.eventId == eventId)
    }

    /**
     * Both checks are needed. With refs [a, b], runners [a, a] pass the size check but fail the
     * set check, and runners [a, b, b] pass the set check but fail the size check.
     */
    private fun requireRunnerSet(
        follows: SupporterFollowSnapshot,
        runners: List<SupporterRunnerSnapshot>
    ) {
        require(runners.size == follows.publicRefs.size)
        require(runners.map { it.publicRef }.toSet() == follows.publicRefs.toSet())
        require(runners.all { it.eventId == follows.eventId })
    }

    private fun validBinding(accountRef: String, eventId: String): Boolean =
        AccountIdentifier.isAccountRef(accountRef) && validEvent(eventId)

    /**
     * Clears memory only; the cache is left to clear().
     */
    private fun resetMemory() {
        state = SupporterCheerLoadState.IDLE
        searchState = SupporterSearchState.IDLE
        accountRef = null
        eventId = null
        availability = null
        follows = null
        runners = emptyList()
        searchResults = emptyList()
        failure = null
        submissionState = CheerSubmissionState.IDLE
        submissionReceipt = null
        submissionFailure = null
        pendingDraft = null
    }
}
