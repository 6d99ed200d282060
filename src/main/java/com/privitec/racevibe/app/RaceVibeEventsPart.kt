/*
 * Runs the EVENTS tab on the activity's threads. Each load runs on the activity's worker and posts
 * a render back to the main thread. Each page is built by binding the catalog coordinator's
 * current state into one reused view, so a render only rebinds. A detail load also reads the
 * elevation profile of each course before its render. At most one invitation dialog is held in a
 * field, and its dismissal resets the catalog's invitation state; purge dismisses it and clears
 * the catalog's account access.
 */
package com.privitec.racevibe.app

import android.view.View

/** The EVENTS tab of RaceVibeActivity: the catalog, the event detail and invitations. */
internal class RaceVibeEventsPart(private val activity: RaceVibeActivity) {
    private val catalog = EventCatalogCoordinator(
        activity.remote,
        AppReviewCoursePackage.synthesis(AssetBundledCoursePackageSource(activity.assets)),
    )
    private val profiles = BundledCourseElevationProfiles(activity.assets)
    private val catalogView = EventCatalogView(activity).apply {
        val density = resources.displayMetrics.density
        // Padding is given in dp and turned into pixels; at a density of 2.0 it becomes 40, 16, 40
        // and 48.
        setPadding((20 * density).toInt(), (8 * density).toInt(), (20 * density).toInt(), (24 * density).toInt())
    }
    private val detailView = EventDetailView(activity)
    private var invitationDialog: EventInvitationSheetDialog? = null

    fun publicState(): EventCatalogLoadState = catalog.publicState
    fun accountState(): EventCatalogLoadState = catalog.accountState
    fun events(): List<CatalogEvent> = catalog.events
    /**
     * The name falls back from the loaded list to a loaded detail and then to the generic title,
     * so an event missing from the list still shows its detail's name.
     */
    fun eventName(eventId: String): String =
        catalog.events.firstOrNull { it.summary.eventId == eventId }?.summary?.name
            ?: catalog.detail(eventId)?.event?.name
            ?: activity.getString(R.string.event_detail_title)

    fun loadPublic() {
        // The state is checked on the main thread, so a second call made while a load runs starts
        // no second worker job.
        if (catalog.publicState == EventCatalogLoadState.LOADING) return
        // The begin step runs before the job is queued, so the render at the end already shows the
        // state it set while the worker loads.
        catalog.beginPublicLoad()
        activity.worker.execute {
            catalog.loadPublic()
            activity.main.post { activity.render() }
        }
        activity.render()
    }

    /** Loads the account's events, then runs [then] on the main thread. */
    fun loadAccount(token: String, then: () -> Unit) {
        activity.worker.execute {
            // A failure leaves ERROR or OFFLINE in the account state, which HOME and MY show.
            try {
                catalog.loadAccount(token)
            } catch (_: AccountException) {
            }
            activity.main.post {
                then()
                activity.render()
            }
        }
    }

    /** Each showing refreshes the catalog; a failed refresh keeps the list as OFFLINE. */
    fun onShown() = loadPublic()

    fun onDetailOpened(eventId: String) {
        catalog.beginDetailLoad(eventId)
        // The token is read on the calling thread and may be null; it is passed on to loadDetail
        // as it is.
        val token = activity.session.authenticatedToken()
        activity.worker.execute {
            catalog.loadDetail(eventId, token)
            // The profiles are read here, off the main thread; the page then finds them memoized.
            catalog.detail(eventId)?.courses?.forEach { profiles.profile(it) }
            activity.main.post { activity.render() }
        }
    }

    fun catalogPage(): View {
        catalogView.bind(
            state = catalog.publicState,
            events = catalog.events,
            busy = catalog.publicState == EventCatalogLoadState.LOADING || catalog.accountState == EventCatalogLoadState.LOADING,
            onRetry = ::loadPublic,
            onOpen = activity::openEventDetail,
            onInvitation = if (activity.signedInAccountRef() != null) ShowEventInvitationRef(activity) else null,
        )
        return catalogView
    }

    fun detailPage(eventId: String): View {
        // The staff screen checks the role, and offers the claim without one.
        detailView.onOpenStaff = if (activity.signedInAccountRef() != null) {
            { activity.staff.openFieldRole(eventId, eventName(eventId)) }
        } else {
            null
        }
        // The retry callback starts the same detail load again and renders at once, so the page
        // shows the new detail state.
        detailView.bind(eventId, catalog.detailState(eventId), catalog.detail(eventId), profiles) {
            onDetailOpened(eventId)
            activity.render()
        }
        activity.runner.bindDetail(detailView.runnerSection, eventId)
        return detailView
    }

    fun showEventInvitation() {
        // A second call while the dialog is open does nothing.
        if (invitationDialog != null) return
        // The state is reset before the new dialog binds it, so it does not show a previous
        // attempt's result.
        catalog.resetInvitation()
        invitationDialog = EventInvitationSheetDialog(activity, SubmitEventInvitationRef(activity)) {
            catalog.resetInvitation()
            invitationDialog = null
        }.also {
            it.bind(catalog.invitationState)
            it.show()
        }
    }

    fun submitEventInvitation(code: String) {
        val token = activity.session.authenticatedToken()
        if (token == null) {
            // Without a token the failure is set locally and nothing is sent.
            invitationDialog?.bind(catalog.failInvitation(EventInvitationFailure.INVALID_SESSION))
            return
        }
        // A null normalized code means nothing is sent; the dialog is still bound with the state
        // the begin step left.
        val normalized = catalog.beginInvitation(code)
        invitationDialog?.bind(catalog.invitationState)
        if (normalized == null) return
        activity.worker.execute {
            val state = catalog.completeInvitation(normalized, token)
            activity.main.post {
                // The dialog may have been dismissed while the worker ran, so the bind and the
                // render go through the nullable field.
                invitationDialog?.bind(state)
                // A granted event may bring a runner entry or a staff role with it.
                if (state is EventInvitationState.Granted) activity.afterSignIn() else activity.render()
            }
        }
    }

    fun dismissDialogs() {
        invitationDialog?.dismiss()
    }

    fun purge() {
        invitationDialog?.dismiss()
        catalog.clearAccountAccess()
    }
}
