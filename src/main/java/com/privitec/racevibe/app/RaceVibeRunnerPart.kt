/*
 * Runner state for one RaceVibeActivity, kept in maps keyed by event id and rebuilt into views on
 * each bindDetail. Each action does its network work on activity.worker, posts the result to
 * activity.main, updates the maps there and then calls activity.render. A successful identity load
 * starts three more steps: course preparation, the visibility load and issuing the drop
 * credential. Verification runs as a chain: openVerification, then submitVerification, then
 * verified, then reloading the account's events and the identity, and finally dismissing the
 * dialog. The coordinator is touched only inside worker tasks; main-thread code reads the snapshot
 * in loaded.
 */
package com.privitec.racevibe.app

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * The runner before the race in RaceVibeActivity: identity, verification, visibility, course,
 * permissions and the start gate (the race part reads identity, preparedCourse, startGate and
 * startBlockedText).
 */
internal class RaceVibeRunnerPart(private val activity: RaceVibeActivity) {
    /** Used on the worker only; the main thread reads the copies below. */
    private val coordinator = RunnerIdentityCoordinator(activity.remote)

    /** The verified course copies, with the race leases that pin one while racing. */
    private val courseCache = RunnerCourseAssetCache(
        File(activity.filesDir, "runner-course-assets-v1"),
        RunnerCourseRaceLeaseStore(File(activity.filesDir, "runner-course-leases-v1")),
    )
    private val coursePreparation = RunnerCoursePreparationCoordinator(activity.remote, courseCache)
    private val permission = AndroidRunnerLocationPermission(activity)

    /**
     * Replaced whole with the coordinator snapshot after each identity load. identity() picks one
     * entry from it by event id and filters it by session state.
     */
    private var loaded: List<ScopedRunnerIdentity> = emptyList()
    /**
     * An entry is removed when the event's identity later loads without error.
     * VERIFICATION_REQUIRED means the account is not yet a verified runner there, so
     * participationIncomplete ignores it.
     */
    private val failures = HashMap<String, RunnerIdentityFailure>()
    /**
     * Event ids whose identity load is still in flight. While an id is here and no identity is
     * visible, bindDetail shows the checking text.
     */
    private val loading = HashSet<String>()
    /**
     * Keyed by event id, not course id. prepareCourse drops an entry whose courseId no longer
     * matches the identity's course.
     */
    private val courses = HashMap<String, CourseState>()
    /**
     * A missing entry is read as a default RunnerVisibilityCardState by both chooseVisibility and
     * verifiedDetail.
     */
    private val visibilityCards = HashMap<String, RunnerVisibilityCardState>()
    /**
     * Events with a visibility change in flight. verifiedDetail passes this as the busy flag to
     * visibilityView.bind.
     */
    private val visibilityBusy = HashSet<String>()
    /**
     * At most one dialog at a time. Worker results compare against this field by identity, so
     * results for a dismissed or replaced dialog are dropped.
     */
    private var verificationDialog: RunnerVerificationDialog? = null

    /**
     * One content view serves every detail page. bindDetail moves it into whichever section it is
     * given.
     */
    private val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * A single instance, re-added and re-bound by verifiedDetail on each render of a verified
     * event.
     */
    private val visibilityView = RunnerVisibilityView(activity)

    /** A course's preparation: the last verified copy, and whether a check runs or failed. */
    private data class CourseState(
        val courseId: String,
        val asset: RunnerCoursePreparedAsset? = null,
        val checking: Boolean = true,
        val failure: RunnerCourseFailure? = null,
        val checkMessage: Int? = null,
    )

    /** A permission answer changes the permission card and the start gate. */
    fun onPermissionsResult() = activity.render()

    /**
     * Only dismisses the dialog. The dismiss listener set in openVerification clears the field.
     */
    fun dismissDialogs() {
        verificationDialog?.dismiss()
    }

    fun purge() {
        verificationDialog?.dismiss()
        // The coordinator is cleared on the worker, matching the rule that only worker code
        // touches it. The main-thread maps below are emptied at once.
        activity.worker.execute { coordinator.clear() }
        loaded = emptyList()
        failures.clear()
        loading.clear()
        courses.clear()
        visibilityCards.clear()
        visibilityBusy.clear()
    }

    /** The runner identity of each event the account can access, then its course, drop key and visibility. */
    fun load(accountRef: String, token: String) {
        // Each accessible event starts its own worker load. Events the account cannot access are
        // skipped.
        activity.events.events().filter(CatalogEvent::accountAccessible).forEach {
            loadIdentity(accountRef, it.summary.eventId, token)
        }
    }

    fun identities(): List<ScopedRunnerIdentity> = loaded

    /**
     * Maps event id to course id. It includes any event holding an asset, whether that copy is
     * current or a previous one.
     */
    fun preparedCourseIds(): Map<String, String> =
        courses.filter { it.value.asset != null }.mapValues { it.value.courseId }

    /** An identity load failed for another reason than the account not being a runner there. */
    fun participationIncomplete(): Boolean = failures.values.any { it != RunnerIdentityFailure.VERIFICATION_REQUIRED }

    /** The verified identity for the event while its account is signed in. */
    fun identity(eventId: String): ScopedRunnerIdentity? =
        RunnerIdentityVisibilityPolicy.visible(loaded.firstOrNull { it.identity.eventId == eventId }, activity.session.state)

    /**
     * Null while no copy is prepared, including during the first check and after a failed one.
     */
    fun preparedCourse(eventId: String): RunnerCoursePreparedAsset? = courses[eventId]?.asset

    fun permissionState(): RunnerLocationPermissionState = permission.state(activity)

    /**
     * Combines the session state, the visible identity, the prepared course and the permission
     * state. RunnerStartGate decides which blocker comes first.
     */
    fun startGate(eventId: String): RunnerStartGateResult =
        RunnerStartGate.evaluate(activity.session.state, identity(eventId), preparedCourse(eventId), permissionState())

    /** The first blocker of the start gate as text; null when ready. */
    fun startBlockedText(eventId: String): String? = startGate(eventId).blocker?.let {
        activity.getString(
            when (it) {
                RunnerStartBlocker.SIGN_IN_REQUIRED -> R.string.race_start_blocked_sign_in
                RunnerStartBlocker.ROLE_PROOF_REQUIRED -> R.string.race_start_blocked_role
                RunnerStartBlocker.COURSE_NOT_PREPARED -> R.string.race_start_blocked_course
                RunnerStartBlocker.LOCATION_SERVICES_DISABLED -> R.string.race_start_blocked_services
                // The location and notification permission blockers share one text; the permission
                // card tells them apart.
                RunnerStartBlocker.LOCATION_PERMISSION_REQUIRED,
                RunnerStartBlocker.NOTIFICATION_PERMISSION_REQUIRED,
                -> R.string.race_start_blocked_permission
            },
        )
    }

    /**
     * Fetches and verifies the runner's course, or falls back to the previous verified copy;
     * then runs on the main thread with what is prepared (null: nothing usable).
     */
    fun prepareCourse(eventId: String, then: (RunnerCoursePreparedAsset?) -> Unit = {}) {
        // With no visible identity there is no course to prepare. then(null) runs right away on
        // the caller's thread, and render is not called.
        val courseId = identity(eventId)?.identity?.courseId ?: return then(null)
        val token = activity.session.authenticatedToken()
        // The earlier state is kept only for the same course. For example, if the identity moved
        // from course A to course B, A's state is dropped, previous becomes null and no check
        // message follows.
        val before = courses[eventId]?.takeIf { it.courseId == courseId }
        // Sets checking and clears the old failure and message before render, so the detail page
        // shows the checking text while the asset stays visible to the start gate.
        courses[eventId] = (before ?: CourseState(courseId)).copy(checking = true, failure = null, checkMessage = null)
        activity.render()
        activity.worker.execute {
            var failure: RunnerCourseFailure? = null
            val asset = try {
                // Runs on the worker. Only a RunnerCourseException becomes a failure; any other
                // exception is not caught here.
                coursePreparation.prepare(eventId, courseId, token)
            } catch (error: RunnerCourseException) {
                failure = error.failure
                null
            }
            activity.main.post {
                val previous = before?.asset
                // The result replaces the state whole. When prepare throws, the new state has a
                // null asset and records the failure for verifiedDetail.
                courses[eventId] = CourseState(
                    courseId,
                    asset,
                    checking = false,
                    failure = failure,
                    checkMessage = when {
                        // The message appears only for a current verified copy when a previous
                        // asset existed. The same file gives "current", a different file gives
                        // "updated". A first preparation or a non-current copy gives no message.
                        asset?.provenance != RunnerCourseProvenance.CURRENT_VERIFIED || previous == null -> null
                        asset.file == previous.file -> R.string.runner_course_check_current
                        else -> R.string.runner_course_check_updated
                    },
                )
                // The callback sees the new state in courses before the page re-renders.
                then(asset)
                activity.render()
            }
        }
    }

    /** Fills the runner's part of an event's detail page (EventDetailView.runnerSection). */
    fun bindDetail(section: LinearLayout, eventId: String) {
        // The section is cleared and the shared view moved only when it sits elsewhere. Re-binding
        // into the same section just refills content.
        if (content.parent !== section) {
            (content.parent as? ViewGroup)?.removeView(content)
            section.removeAllViews()
            section.addView(content, LinearLayout.LayoutParams(-1, -2))
        }
        content.removeAllViews()
        val accountRef = activity.signedInAccountRef()
        val scoped = identity(eventId)
        val failure = failures[eventId]
        // The cases are checked in order: signed out, identity still loading, a real load failure
        // with a recheck button, not verified with a check button, and finally the verified
        // detail.
        when {
            accountRef == null -> content.addView(muted(activity.getString(R.string.runner_role_login_required)))
            scoped == null && eventId in loading ->
                content.addView(muted(activity.getString(R.string.runner_verification_checking)))
            scoped == null && failure != null && failure != RunnerIdentityFailure.VERIFICATION_REQUIRED -> {
                content.addView(muted(activity.getString(R.string.runner_role_error)))
                content.addView(action(activity.getString(R.string.runner_role_recheck)) {
                    // Uses the token current at tap time. Without one, the tap does nothing.
                    activity.session.authenticatedToken()?.let { loadIdentity(accountRef, eventId, it) }
                }, top(10))
            }
            scoped == null -> {
                content.addView(muted(activity.getString(R.string.runner_role_required)))
                content.addView(action(activity.getString(R.string.runner_role_check)) { openVerification(eventId) }, top(10))
            }
            else -> verifiedDetail(eventId, scoped.identity)
        }
    }

    /**
     * Builds the verified layout top to bottom: bib and course, course status, a retry button if
     * needed, permissions, start readiness, the race entry and visibility.
     */
    private fun verifiedDetail(eventId: String, identity: RunnerIdentity) {
        content.addView(bold(activity.getString(R.string.runner_role_verified)))
        content.addView(
            muted(activity.getString(R.string.home_runner_bib_label) + " " + identity.bib + " · " + identity.courseLabel),
            top(4),
        )
        val course = courses[eventId]
        when {
            // No course state yet means preparation has not started, so nothing is shown.
            course == null -> Unit
            course.checking -> content.addView(muted(activity.getString(R.string.runner_course_checking)), top(14))
            course.asset != null -> {
                val current = course.asset.provenance == RunnerCourseProvenance.CURRENT_VERIFIED
                content.addView(
                    bold(activity.getString(if (current) R.string.runner_course_current else R.string.runner_course_previous)),
                    top(14),
                )
                course.checkMessage?.let { content.addView(muted(activity.getString(it)), top(4)) }
                // A non-current copy also gets the unavailable note under its label.
                if (!current) content.addView(muted(activity.getString(R.string.runner_course_unavailable)), top(4))
            }
            else -> content.addView(
                bold(
                    activity.getString(
                        if (course.failure == RunnerCourseFailure.NOT_PUBLISHED) R.string.runner_course_pending
                        else R.string.runner_course_unavailable,
                    ),
                ),
                top(14),
            )
        }
        // Retry appears after any finished check that lacks a current verified copy. That covers
        // both a previous copy and a failure.
        if (course != null && !course.checking && course.asset?.provenance != RunnerCourseProvenance.CURRENT_VERIFIED) {
            content.addView(action(activity.getString(R.string.runner_course_retry)) { prepareCourse(eventId) }, top(10))
        }
        content.addView(permissionCard(), top(16))
        // Falls back to the ready text only when the start gate reports no blocker.
        content.addView(bold(startBlockedText(eventId) ?: activity.getString(R.string.runner_race_ready)), top(14))
        // The race part may add its own entry for this event; null adds nothing.
        activity.race.detailEntry(eventId)?.let { content.addView(it, top(12)) }
        val card = visibilityCards[eventId] ?: RunnerVisibilityCardState()
        content.addView(visibilityView, top(20))
        visibilityView.bind(
            card.receipt,
            card.loading,
            eventId in visibilityBusy,
            card.failureText,
            onChoose = { activity.chooseVisibility(eventId, it) },
            onRetry = { activity.loadVisibility(eventId) },
        )
    }

    /** The location and notification rows of RunnerPermissionCardPolicy, with their actions. */
    private fun permissionCard(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The rows, badge and footnote all come from RunnerPermissionCardPolicy, which is given
        // the permission input.
        val model = RunnerPermissionCardPolicy.card(permission.input(activity))
        addView(bold(activity.getString(R.string.runner_permission_required_title)))
        when (model.badge) {
            RunnerPermissionBadge.AllGranted -> addView(muted(activity.getString(R.string.runner_permission_all_granted)), top(4))
            is RunnerPermissionBadge.Count -> addView(muted(activity.getString(R.string.runner_permission_required_badge)), top(4))
            null -> Unit
        }
        model.rows.forEach { row -> addView(permissionRow(row), top(10)) }
        when (model.footnote) {
            RunnerPermissionFootnote.SERVICES_OFF -> R.string.runner_permission_foot_services_off
            RunnerPermissionFootnote.BLOCKED -> R.string.runner_permission_foot_blocked
            RunnerPermissionFootnote.ONE_LEFT -> R.string.runner_permission_foot_one_left
            RunnerPermissionFootnote.REMAINING -> R.string.runner_permission_foot_remaining
            // NONE maps to null, so no footnote view is added.
            RunnerPermissionFootnote.NONE -> null
        }?.let { addView(muted(activity.getString(it)), top(8)) }
    }

    private fun permissionRow(row: RunnerPermissionRowModel): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Any item other than LOCATION is shown as the notification row.
        val location = row.item == RunnerPermissionItem.LOCATION
        val item = activity.getString(if (location) R.string.runner_permission_item_location else R.string.runner_permission_item_notification)
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(bold(item))
            addView(muted(activity.getString(if (location) R.string.runner_permission_why_location else R.string.runner_permission_why_notification)))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        val label = activity.getString(
            when (row.action) {
                RunnerPermissionAction.GRANT -> R.string.runner_permission_grant_short
                RunnerPermissionAction.NEXT -> R.string.runner_permission_next_short
                RunnerPermissionAction.NONE -> R.string.runner_permission_granted_short
                RunnerPermissionAction.OPEN_SETTINGS -> R.string.runner_permission_open_settings_short
                RunnerPermissionAction.OPEN_LOCATION_SETTINGS -> R.string.runner_permission_open_location_short
            },
        )
        // NEXT and NONE give no handler, so action draws the button disabled at half opacity.
        val onClick: (() -> Unit)? = when (row.action) {
            // The request codes from the companion tell the two requests apart in the permission
            // result.
            RunnerPermissionAction.GRANT -> if (location) {
                { permission.requestForeground(activity, RequestLocation) }
            } else {
                { permission.requestNotifications(activity, RequestNotifications) }
            }
            RunnerPermissionAction.OPEN_SETTINGS -> { { permission.openAppSettings(activity) } }
            RunnerPermissionAction.OPEN_LOCATION_SETTINGS -> { { permission.openLocationSettings(activity) } }
            RunnerPermissionAction.NEXT, RunnerPermissionAction.NONE -> null
        }
        addView(action(label, onClick).apply {
            // The spoken label joins a prefix, the item name and the action label with commas.
            contentDescription = activity.getString(R.string.runner_permission_row_accessibility) + ", " + item + ", " + label
        }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(12) })
    }

    /**
     * Optional then runs on the main thread after the maps update but before the follow-up loads
     * and render, whether the load failed or not.
     */
    private fun loadIdentity(accountRef: String, eventId: String, token: String, then: () -> Unit = {}) {
        loading += eventId
        activity.worker.execute {
            // Only a RunnerIdentityException becomes a failure. Success yields null.
            val failure = try {
                coordinator.load(accountRef, eventId, null, token)
                null
            } catch (error: RunnerIdentityException) {
                error.failure
            }
            // The snapshot is read on the worker even after a failure, so loaded always mirrors
            // the coordinator and main code never calls it.
            val snapshot = coordinator.identities()
            activity.main.post {
                loading -= eventId
                loaded = snapshot
                if (failure == null) failures.remove(eventId) else failures[eventId] = failure
                then()
                // Course, visibility and drop credential are fetched only after the identity
                // loaded cleanly.
                if (failure == null) {
                    prepareCourse(eventId)
                    loadVisibility(eventId)
                    issueDropCredential(accountRef, eventId, token)
                }
                activity.render()
            }
        }
    }

    /**
     * The credential result is discarded. Each event gets its own credential store.
     */
    private fun issueDropCredential(accountRef: String, eventId: String, token: String) {
        activity.worker.execute {
            try {
                RunnerDropCredentialIssuer(activity.remote, androidRunnerDropCredentialStore(activity, eventId))
                    .credential(eventId, accountRef, token)
            } catch (_: RunnerDropCredentialException) {
                // The cheer delivery asks the issuer again when it needs the key.
            }
        }
    }

    private fun openVerification(eventId: String) {
        val token = activity.session.authenticatedToken() ?: return
        // A second open is ignored while a dialog exists.
        if (verificationDialog != null) return
        val dialog = RunnerVerificationDialog(activity, activity.events.eventName(eventId)) { bib, last4, _ ->
            submitVerification(eventId, bib, last4)
        }
        verificationDialog = dialog
        dialog.setOnDismissListener { if (verificationDialog === dialog) verificationDialog = null }
        // The panel shows Checking until the worker returns the status and the consent answer.
        dialog.panel.bind(RunnerVerificationState.Checking)
        dialog.show()
        activity.worker.execute {
            var failure: RunnerIdentityFailure? = null
            val receipt = try {
                activity.remote.runnerVerificationStatus(eventId, token)
            } catch (error: RunnerIdentityException) {
                failure = error.failure
                null
            }
            // A failed consent lookup becomes Unavailable instead of failing the status check.
            val consent = try {
                RunnerPublicProgressConsent.of(activity.remote.visibilityConsentAnswer(token))
            } catch (_: RunnerIdentityException) {
                RunnerPublicProgressConsent.Unavailable
            }
            activity.main.post {
                // Drops the result if this dialog was dismissed or replaced meanwhile.
                if (verificationDialog !== dialog) return@post
                dialog.panel.publicProgress = consent
                if (receipt != null) {
                    verified(eventId, receipt)
                } else {
                    // Not verified yet is the usual answer, and needs no message.
                    dialog.panel.bind(
                        RunnerVerificationState.Input(failure?.takeIf { it != RunnerIdentityFailure.VERIFICATION_REQUIRED }?.let(::identityFailureText)),
                    )
                }
            }
        }
    }

    /**
     * Needs both an open dialog and a token. The consent choice is read from the panel on the main
     * thread before the worker starts.
     */
    private fun submitVerification(eventId: String, bib: String, last4: String) {
        val dialog = verificationDialog ?: return
        val token = activity.session.authenticatedToken() ?: return
        val publicProgress = dialog.panel.publicProgress.wireValue
        dialog.panel.bind(RunnerVerificationState.Submitting)
        activity.worker.execute {
            var failure: RunnerIdentityFailure? = null
            val receipt = try {
                coordinator.verify(eventId, bib, last4, token, publicProgress)
            } catch (error: RunnerIdentityException) {
                failure = error.failure
                null
            }
            activity.main.post {
                // Same stale-dialog guard as in openVerification.
                if (verificationDialog !== dialog) return@post
                if (receipt != null) verified(eventId, receipt)
                else dialog.panel.bind(RunnerVerificationState.Input(failure?.let(::identityFailureText)))
            }
        }
    }

    /**
     * Shows the verified state, then reloads the account's events (the verification opened the
     * event to the account) and the identity, and closes the dialog.
     */
    private fun verified(eventId: String, receipt: RunnerVerificationReceipt) {
        // Without an account or token it returns after showing Verified and leaves the dialog
        // open.
        verificationDialog?.panel?.bind(RunnerVerificationState.Verified(receipt))
        val accountRef = activity.signedInAccountRef() ?: return
        val token = activity.session.authenticatedToken() ?: return
        // The account's events load first, then the identity. The dialog closes only after that
        // identity load finishes.
        activity.events.loadAccount(token) { loadIdentity(accountRef, eventId, token) { verificationDialog?.dismiss() } }
    }

    /**
     * Marks the event busy and re-renders before the worker call, so the card shows the change in
     * progress.
     */
    fun chooseVisibility(eventId: String, visible: Boolean) {
        val token = activity.session.authenticatedToken() ?: return
        visibilityBusy += eventId
        activity.render()
        activity.worker.execute {
            var failure: RunnerVisibilityFailure? = null
            val receipt = try {
                activity.remote.setVisibility(eventId, visible, token)
            } catch (error: RunnerVisibilityException) {
                failure = error.failure
                null
            }
            activity.main.post {
                visibilityBusy -= eventId
                // The card is read again on the main thread, so a visibility load that finished
                // meanwhile is kept.
                val card = visibilityCards[eventId] ?: RunnerVisibilityCardState()
                // A failed change keeps the receipt the card showed.
                visibilityCards[eventId] = if (receipt != null) {
                    RunnerVisibilityCardState(receipt)
                } else {
                    card.copy(
                        failureText = activity.getString(
                            when (failure) {
                                // Rate-limit and verification failures get their own texts. Any
                                // other failure picks a text by the direction that was asked for.
                                RunnerVisibilityFailure.RATE_LIMITED -> R.string.runner_visibility_mutation_rate_limited
                                RunnerVisibilityFailure.VERIFICATION_REQUIRED -> R.string.runner_visibility_mutation_verification
                                else -> if (visible) R.string.runner_visibility_turn_on_failed else R.string.runner_visibility_turn_off_failed
                            },
                        ),
                    )
                }
                activity.render()
            }
        }
    }

    /**
     * Marks the card loading but keeps its receipt until the worker answers.
     */
    fun loadVisibility(eventId: String) {
        val token = activity.session.authenticatedToken() ?: return
        visibilityCards[eventId] = (visibilityCards[eventId] ?: RunnerVisibilityCardState()).copy(loading = true)
        activity.render()
        activity.worker.execute {
            val card = try {
                RunnerVisibilityCardState(activity.remote.visibility(eventId, token))
            } catch (error: RunnerVisibilityException) {
                // The result replaces the card whole, so a failed load clears any earlier receipt.
                RunnerVisibilityCardState(failureText = activity.getString(visibilityFailureText(error.failure)))
            }
            activity.main.post {
                visibilityCards[eventId] = card
                activity.render()
            }
        }
    }

    /**
     * Returns the text itself, while visibilityFailureText returns a resource id for the caller to
     * resolve.
     */
    private fun identityFailureText(failure: RunnerIdentityFailure): String = activity.getString(
        when (failure) {
            RunnerIdentityFailure.INVALID_SESSION -> R.string.runner_verification_error_invalid_session
            RunnerIdentityFailure.VERIFICATION_REQUIRED -> R.string.runner_verification_error_required
            RunnerIdentityFailure.VERIFICATION_FAILED -> R.string.runner_verification_error_failed
            RunnerIdentityFailure.RATE_LIMITED -> R.string.runner_verification_error_rate_limited
            RunnerIdentityFailure.NETWORK_UNAVAILABLE -> R.string.runner_verification_error_network
            RunnerIdentityFailure.SERVICE_UNAVAILABLE -> R.string.runner_verification_error_service
            RunnerIdentityFailure.RESPONSE_REJECTED -> R.string.runner_verification_error_rejected
        },
    )

    private fun visibilityFailureText(failure: RunnerVisibilityFailure): Int = when (failure) {
        RunnerVisibilityFailure.INVALID_SESSION -> R.string.runner_visibility_error_invalid_session
        RunnerVisibilityFailure.VERIFICATION_REQUIRED -> R.string.runner_visibility_error_verification
        RunnerVisibilityFailure.RATE_LIMITED -> R.string.runner_visibility_error_rate_limited
        RunnerVisibilityFailure.UNAVAILABLE -> R.string.runner_visibility_error_unavailable
        RunnerVisibilityFailure.NETWORK_UNAVAILABLE -> R.string.runner_visibility_error_network
        RunnerVisibilityFailure.RESPONSE_REJECTED -> R.string.runner_visibility_error_rejected
    }

    private fun bold(value: String): TextView = TextView(activity).apply {
        text = value
        textSize = 15f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(activity.getColor(R.color.rv_ink))
    }

    private fun muted(value: String): TextView = TextView(activity).apply {
        text = value
        textSize = 14f
        setTextColor(activity.getColor(R.color.rv_muted))
    }

    /** Without onClick the button is drawn at half opacity and does nothing. */
    private fun action(value: String, onClick: (() -> Unit)?): Button = Button(activity).apply {
        text = value
        isAllCaps = false
        minHeight = dp(48)
        stateListAnimator = null
        elevation = 0f
        setTextColor(activity.getColor(R.color.rv_action_label))
        backgroundTintList = null
        background = GradientDrawable().apply {
            setColor(activity.getColor(R.color.rv_lime))
            cornerRadius = dp(20).toFloat()
        }
        // Disabling and dimming both follow onClick, so a null handler gives an inert dimmed
        // button.
        isEnabled = onClick != null
        alpha = if (onClick != null) 1f else 0.5f
        onClick?.let { setOnClickListener { it() } }
    }

    /**
     * Full width, wrapped height, with the top margin given in dp.
     */
    private fun top(value: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(value) }

    /**
     * Truncates toward zero: 14dp at density 2.75 is 38.5, which becomes 38 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Request codes passed with the location and notification permission requests.
     */
    private companion object {
        const val RequestLocation = 4401
        const val RequestNotifications = 4402
    }
}
