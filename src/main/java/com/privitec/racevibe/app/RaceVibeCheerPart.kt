/*
 * Holds the supporter's cheer coordinator and a home-card status cache, both stored in one
 * SharedPreferences file. Each selectCheerEvent takes a new ticket from the owner, and later
 * searches, follows and submissions commit their results through that ticket, so the owner decides
 * whether each result still applies. loadsInFlight counts event loads whose main-thread follow-up
 * has not run yet, and a queued reload starts only once it is back to zero. After each load,
 * boundaryReload is scheduled for the next opening or closing of the cheer window.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.os.SystemClock
import android.view.View

/**
 * The CHEER tab of RaceVibeActivity: supporters follow runners and send cheers. Service calls run
 * on the activity's worker and commit through the current CheerRequestOwner ticket; the page is
 * re-rendered on the main thread afterwards.
 */
internal class RaceVibeCheerPart(private val activity: RaceVibeActivity) {
    /**
     * One file backs both the coordinator's cache and the race cache; purge clears both.
     */
    private val preferences = activity.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    private val supporter = SupporterCheerCoordinator(
        activity.remote,
        SupporterCheerCache(SharedPreferencesSupporterCheerCacheBacking(preferences)),
    )
    private val raceCache = SharedPreferencesSupporterRaceCacheBacking(preferences)
    private val owner = CheerRequestOwner()
    /**
     * Uses elapsedRealtime, which only moves forward and ignores wall-clock changes.
     */
    private val boundary = CheerBoundaryRefreshAnchor(SystemClock::elapsedRealtime)
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the delayed reload that is
     * pending.
     */
    private val boundaryReload = QueueCheerReloadRef(activity).let { reload -> Runnable { reload() } }
    private val mirror = MirrorSupporterHomeCacheRef(activity)
    private val view = SupporterCheerView(activity)
    /**
     * The ticket of the latest selectCheerEvent; until the first one, every action that needs a
     * ticket returns early.
     */
    private var ticket: CheerRequestOwner.Ticket? = null
    /**
     * Incremented before the worker task starts and decremented in its posted main-thread block.
     */
    private var loadsInFlight = 0

    /**
     * Volatile because mirrorSupporterHomeCache writes it on the worker while the main thread
     * reads it.
     */
    @Volatile
    private var home: CachedSupporterRaceStatus? = null

    fun page(): View = view.also {
        it.bind(
            signedIn = activity.signedInAccountRef() != null,
            events = activity.events.events(),
            supporter = supporter,
            nowMs = System.currentTimeMillis(),
            onSignIn = ShowAccountRef(activity),
            onSelectEvent = SelectCheerEventRef(activity),
            onSearch = SearchCheerRef(activity),
            onToggleFollow = ToggleCheerFollowRef(activity),
            onSubmit = SubmitCheerRef(activity),
            onRetrySubmit = RetryCheerSubmissionRef(activity),
            onRefreshSubmit = RefreshCheerSubmissionRef(activity),
            onReload = QueueCheerReloadAltRef(activity),
        )
    }

    /** Showing the tab reloads the chosen event, or the one the home card follows. */
    fun onShown() {
        (supporter.eventId ?: home?.eventId)?.let(::selectCheerEvent)
    }

    /** After sign-in: the home card shows the mirrored status, then the followed event reloads. */
    fun loadHomeCache() {
        // Decoded whatever its account; only a status whose accountScope matches the signed-in
        // account triggers a load.
        home = raceCache.read()?.let(CachedSupporterRaceStatusCodec::decode)
        home?.takeIf { it.accountScope == activity.signedInAccountRef() }?.let { selectCheerEvent(it.eventId) }
    }

    fun homeStatus(): CachedSupporterRaceStatus? = home

    fun purge() {
        // Cancelling the pending boundaryReload first stops a scheduled reload from starting a
        // load after the purge.
        activity.main.removeCallbacks(boundaryReload)
        owner.invalidate()
        boundary.clear()
        home = null
        supporter.clear()
        raceCache.clear()
    }

    fun selectCheerEvent(eventId: String) {
        // Needs both a signed-in account and a token; without either, nothing happens.
        val accountRef = activity.signedInAccountRef() ?: return
        val token = activity.session.authenticatedToken() ?: return
        val current = owner.begin(accountRef, eventId)
        ticket = current
        // beginLoad is committed at once so the render below already shows the loading state.
        owner.commit(current) { supporter.beginLoad(accountRef, eventId) }
        loadsInFlight++
        activity.render()
        activity.worker.execute {
            supporter.load(accountRef, eventId, token, commit = { owner.commit(current, it) })
            mirror()
            activity.main.post {
                loadsInFlight--
                // The next open or close of the cheer window reloads the page.
                activity.main.removeCallbacks(boundaryReload)
                // Scheduled only while this ticket is still current and the anchor returns a
                // delay; for example, a delay of 90000 posts the reload 90 s later.
                supporter.availability?.takeIf { owner.isCurrent(current) }?.let(boundary::remainingDelayMs)?.let {
                    activity.main.postDelayed(boundaryReload, it)
                }
                activity.render()
                // A reload queued during the load runs once the last load in flight has finished.
                if (loadsInFlight == 0 && owner.takeQueuedRefresh()) supporter.eventId?.let(::selectCheerEvent)
            }
        }
    }

    fun searchCheer(query: String) {
        val token = activity.session.authenticatedToken() ?: return
        val current = ticket ?: return
        // The search state is shown before the worker runs the search.
        supporter.beginSearch()
        activity.render()
        work { supporter.search(query, null, token, commit = { owner.commit(current, it) }) }
    }

    fun toggleCheerFollow(publicRef: String, follow: Boolean) {
        val token = activity.session.authenticatedToken() ?: return
        val current = ticket ?: return
        work {
            if (follow) {
                supporter.follow(publicRef, token, commit = { owner.commit(current, it) })
            } else {
                supporter.unfollow(publicRef, token, commit = { owner.commit(current, it) })
            }
            mirror()
        }
    }

    fun submitCheer(publicRef: String, message: String) {
        val token = activity.session.authenticatedToken() ?: return
        val current = ticket ?: return
        // beginSubmission can return null; the render still happens so its state shows, but
        // nothing is sent.
        val draft = supporter.beginSubmission(publicRef, message)
        activity.render()
        draft ?: return
        work { supporter.submit(draft, token, commit = { owner.commit(current, it) }) }
    }

    fun retryCheerSubmission() {
        val token = activity.session.authenticatedToken() ?: return
        val current = ticket ?: return
        val draft = supporter.beginRetrySubmission() ?: return
        activity.render()
        work { supporter.submit(draft, token, commit = { owner.commit(current, it) }) }
    }

    fun refreshCheerSubmission() {
        val token = activity.session.authenticatedToken() ?: return
        val current = ticket ?: return
        work { supporter.refreshSubmission(token, commit = { owner.commit(current, it) }) }
    }

    /** A reload now, or when the load in flight ends; that load's results are then dropped. */
    fun queueCheerReload() {
        owner.queueRefresh()
        // When no load is in flight the reload runs now; otherwise the post-back in
        // selectCheerEvent takes it.
        if (loadsInFlight == 0 && owner.takeQueuedRefresh()) supporter.eventId?.let(::selectCheerEvent)
    }

    /**
     * Writes the first followed runner's status for the home card, or clears it when nobody is
     * followed. Runs on the worker and on the main thread.
     */
    @Synchronized
    fun mirrorSupporterHomeCache() {
        val accountRef = supporter.accountRef ?: return
        val eventId = supporter.eventId ?: return
        // Only READY or OFFLINE states write the mirror; during other states the previous status
        // stays.
        if (supporter.state != SupporterCheerLoadState.READY && supporter.state != SupporterCheerLoadState.OFFLINE) return
        val runner = supporter.runners.firstOrNull()
        if (runner == null) {
            raceCache.clear()
            home = null
            return
        }
        // Mirrors the first followed runner's race status and progress lifecycle, scoped to this
        // account and event.
        val status = CachedSupporterRaceStatus(accountRef, eventId, runner.publicRef, runner.raceStatus, runner.progress.lifecycle)
        raceCache.replace(CachedSupporterRaceStatusCodec.encode(status))
        home = status
    }

    /**
     * Runs the task on the worker and then always re-renders on the main thread, whatever the task
     * committed.
     */
    private fun work(task: () -> Unit) {
        activity.worker.execute {
            task()
            activity.main.post { activity.render() }
        }
    }

    private companion object {
        /**
         * The name of the one preferences file shared by both caches.
         */
        const val PreferencesName = "racevibe_supporter_cheer_v1"
    }
}
