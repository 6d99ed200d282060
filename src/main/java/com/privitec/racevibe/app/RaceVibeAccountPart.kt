/*
 * Builds the MY tab's view tree once, when the part is constructed, and on every page() call only
 * rebinds text, visibility and enabled flags from the session, the onboarding state and the fields
 * of this part. Each account action goes through call(): it marks the page busy and clears the
 * message, runs the work on activity.worker, then on the main thread clears the flags, applies the
 * result and calls activity.render(). The result handlers write surface and message, and the next
 * page() reads them. Only surface survives recreation, through save() and restore().
 */
package com.privitec.racevibe.app

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The MY tab of RaceVibeActivity: the account block (login, or AccountLifecycleView's surfaces and
 * the profile), participation rows and settings. Account calls run one at a time on the worker;
 * their results are applied on the main thread, where every field of this part lives.
 */
internal class RaceVibeAccountPart(private val activity: RaceVibeActivity) {
    /**
     * Chooses which surface accountView shows; LOGIN is also one of the conditions for showing the
     * login block.
     */
    private var surface = AccountSurface.LOGIN
    /**
     * Set only by call(), from its start until its result is posted back; page() uses it to
     * disable every account input and button while a call is pending.
     */
    private var busy = false
    /**
     * Only picks the status line; login() and submitSignup() set it, and call() clears it with the
     * other flags before running the result handler.
     */
    private var signingIn = false
    private var deleting = false
    /**
     * Cleared when a call starts and set by its result handler; while it is null, page() shows the
     * text of a failed session state instead.
     */
    private var message: String? = null
    /**
     * The three dialog fields let dismissDialogs() close whatever is still open when the activity
     * is destroyed.
     */
    private var logoutDialog: AlertDialog? = null
    private var licenceDialog: AlertDialog? = null
    private var legalDialog: LegalDocumentDialog? = null

    /**
     * Emptied and refilled by bindHero() on every page() call.
     */
    private val hero = column().apply {
        contentDescription = activity.getString(R.string.my_account_hero_accessibility)
    }
    private val loginStatus = body("")
    private val loginEmail = field(R.string.account_email_hint, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply {
        setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
    }
    private val loginPassword = field(R.string.account_password_hint, InputType.TYPE_TEXT_VARIATION_PASSWORD).apply {
        setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        // Secrets are not kept in the saved view state.
        isSaveEnabled = false
    }
    private val loginButton = button(R.string.account_login) { login() }
    /**
     * Shown only when signed out, not restoring, and on the LOGIN surface.
     */
    private val loginBlock = column().apply {
        addView(loginEmail, top(12))
        addView(PasswordRevealField.wrap(loginPassword), top(8))
        addView(loginButton, top(12))
    }
    /**
     * These callbacks go to activity methods that hand straight back to this part, so each action
     * from the view reaches the matching public method below. The reference to activity.onboarding
     * is bound when the part is built, so onboarding must already be set at that point.
     */
    private val accountView = AccountLifecycleView(activity).apply {
        onOpenSignup = activity::openSignup
        onOpenReset = activity::openPasswordReset
        onBackToLogin = activity::returnToLogin
        onSignupEmailChanged = activity.onboarding::signupEmailChanged
        onSendVerification = activity::requestSignupVerification
        onRetryVerification = activity::retrySignupVerificationAvailability
        onConfirmVerification = activity::confirmSignupVerification
        onSubmitSignup = activity::submitSignup
        onRequestReset = activity::requestPasswordReset
        onConfirmReset = activity::confirmPasswordReset
        onUpdateDisplayName = activity::updateDisplayName
    }
    private val logoutButton = button(R.string.account_logout) { confirmLogout() }
    private val participation = column()
    /**
     * The confirmation dialog calls activity.confirmDeleteAccount, which returns to
     * confirmDeleteAccount() here.
     */
    private val deleteButton = button(R.string.settings_delete_account) {
        AccountDeletionConfirmation.show(activity, activity::confirmDeleteAccount)
    }.apply { contentDescription = activity.getString(R.string.settings_delete_account_accessibility) }
    private val deleteProgress = body(activity.getString(R.string.settings_delete_account_progress))
    /**
     * Shown only while signed in; page() toggles it.
     */
    private val accountManagement = column().apply {
        addView(subheading(R.string.settings_account_management))
        addView(body(activity.getString(R.string.settings_delete_account_detail)), top(4))
        addView(deleteButton, top(8))
        addView(deleteProgress, top(6))
    }
    /**
     * Adds one button per RaceVibeLegalDocument entry, in the order the entries are declared.
     */
    private val settings = column().apply {
        addView(heading(activity.getString(R.string.settings_title)))
        addView(body(activity.getString(R.string.settings_entry_detail)), top(4))
        addView(subheading(R.string.settings_app_section), top(16))
        addView(button(R.string.settings_replay_intro) { activity.replayAppIntro() }, top(8))
        addView(body(activity.getString(R.string.settings_legal_detail)), top(12))
        RaceVibeLegalDocument.entries.forEach { document ->
            addView(button(document.titleRes) { activity.openLegalDocument(document) }, top(8))
        }
        addView(button(R.string.settings_open_source_licenses) { showLicences() }, top(8))
        addView(accountManagement, top(20))
    }
    /**
     * The child order is fixed here. page() returns this same object every time, so the activity's
     * identity check in render() does not attach it again.
     */
    private val root = column().apply {
        setPadding(dp(20), dp(8), dp(20), dp(24))
        addView(hero, top(16))
        addView(loginStatus, top(12))
        addView(loginBlock)
        addView(accountView, top(8))
        addView(logoutButton, top(12))
        addView(participation, top(28))
        addView(settings, top(28))
    }

    /** Binds the page to the session, the onboarding state and the loaded participation. */
    fun page(): View {
        // The state is read once, so every binding in one pass sees the same value.
        val state = activity.session.state
        val signedIn = state as? AccountSessionState.SignedIn
        bindHero(signedIn)
        // signingIn is checked first. A sign-in started during Restoring therefore shows the
        // signing-in text.
        val status = when {
            signingIn -> activity.getString(R.string.account_signing_in)
            state == AccountSessionState.Restoring -> activity.getString(R.string.account_restoring)
            else -> ""
        }
        loginStatus.text = status
        loginStatus.visibility = visible(status.isNotEmpty())
        loginBlock.visibility = visible(
            signedIn == null && state != AccountSessionState.Restoring && surface == AccountSurface.LOGIN,
        )
        // The fields and the button stay in place while busy and are only disabled.
        listOf(loginEmail, loginPassword, loginButton).forEach { it.isEnabled = !busy }
        // Hidden during Restoring, when no surface or profile can be chosen yet.
        accountView.visibility = visible(state != AccountSessionState.Restoring)
        // A failed restore (offline start, storage) says why when nothing newer is to be told.
        accountView.bind(
            surface,
            signedIn,
            activity.onboarding.verificationState,
            busy,
            message ?: (state as? AccountSessionState.Failed)?.let { stateText(it) },
        )
        // Logout and account management appear only for a signed-in session.
        logoutButton.visibility = visible(signedIn != null)
        logoutButton.isEnabled = !busy
        accountManagement.visibility = visible(signedIn != null)
        deleteButton.isEnabled = !busy
        deleteProgress.visibility = visible(deleting)
        // Participation rows are rebuilt from scratch on every render.
        bindParticipation()
        return root
    }

    fun restore(state: Bundle) {
        // A missing or unknown saved name returns early and leaves the default LOGIN. A saved
        // "SIGNUP" restores SIGNUP and restarts the availability check.
        surface = AccountSurface.entries.firstOrNull { it.name == state.getString(SavedSurface) } ?: return
        // This runs during onCreate. The render() inside checkAvailability() is ignored until the
        // shell views exist, and the render the worker posts later shows the result.
        if (surface == AccountSurface.SIGNUP) checkAvailability()
    }

    fun save(state: Bundle) {
        state.putString(SavedSurface, surface.name)
    }

    /** MY's login block (showAccount); signed in, the surface is not shown. */
    fun showLogin() {
        surface = AccountSurface.LOGIN
    }

    /**
     * Each dismiss is null-safe, so dialogs that were never opened are skipped.
     */
    fun dismissDialogs() {
        logoutDialog?.dismiss()
        licenceDialog?.dismiss()
        legalDialog?.dismiss()
    }

    /**
     * The signup form starts from whatever is typed in the login email field.
     */
    fun openSignup() {
        surface = AccountSurface.SIGNUP
        message = null
        accountView.showSignup(loginEmail.text.toString())
        checkAvailability()
    }

    /**
     * Unlike openSignup(), no availability check runs, so this renders by itself.
     */
    fun openPasswordReset() {
        surface = AccountSurface.RESET_REQUEST
        message = null
        accountView.showReset(loginEmail.text.toString())
        activity.render()
    }

    fun returnToLogin() {
        // The login field is overwritten only when the view offers a non-empty email; otherwise
        // its current text stays.
        accountView.preferredLoginEmail().takeIf { it.isNotEmpty() }?.let(loginEmail::setText)
        // Clears secrets and onboarding progress, so a later signup or reset starts over.
        accountView.clearSecrets()
        activity.onboarding.clear()
        surface = AccountSurface.LOGIN
        message = null
        activity.render()
    }

    fun requestSignupVerification() {
        // The email is read on the main thread before the work is handed to the worker.
        val email = accountView.signupVerificationEmail()
        call({ activity.onboarding.requestSignupVerification(email) }) {
            message = outcomeText(it, R.string.account_verification_request_success)
        }
    }

    fun retrySignupVerificationAvailability() = checkAvailability()

    /**
     * Email and code are captured here so the worker never touches the view.
     */
    fun confirmSignupVerification() {
        val email = accountView.signupVerificationEmail()
        val code = accountView.signupVerificationCode()
        call({ activity.onboarding.confirmSignupVerification(email, code) }) {
            message = outcomeText(it, R.string.account_verification_confirm_success)
        }
    }

    fun submitSignup() {
        val draft = accountView.signupDraft()
        // The token for the draft's email is taken on the main thread before the call starts.
        val token = activity.onboarding.signupToken(draft.email)
        signingIn = true
        call({
            activity.session.signup(draft.email, draft.password, draft.displayName, draft.consents, token)
        }) { state ->
            if (state is AccountSessionState.SignedIn) {
                accountView.clearSecrets()
                accountView.clearSignup()
                loginEmail.text.clear(); loginPassword.text.clear()
                activity.onboarding.clear()
                surface = AccountSurface.LOGIN
                message = activity.getString(R.string.account_signup_success)
                activity.afterSignIn()
            } else {
                // This failure sends onboarding back to the verification step; the message is
                // still set from the state.
                if ((state as? AccountSessionState.Failed)?.failure == AccountFailure.SIGNUP_VERIFICATION_REQUIRED) {
                    activity.onboarding.requireSignupVerification()
                }
                message = stateText(state)
            }
        }
    }

    fun requestPasswordReset() {
        val email = accountView.resetRequestEmail()
        // Only a successful request moves on to code entry and clears the earlier code and
        // password fields; a failure stays on the request surface.
        call({ activity.onboarding.requestPasswordReset(email) }) { outcome ->
            if (outcome == AccountActionOutcome.Success) {
                surface = AccountSurface.RESET_CONFIRM
                accountView.clearResetConfirmationFields()
            }
            message = outcomeText(outcome, R.string.account_reset_request_success)
        }
    }

    fun confirmPasswordReset() {
        // The email comes from the request field, so the confirmation applies to the address the
        // code was sent to.
        val email = accountView.resetRequestEmail()
        val code = accountView.resetCodeValue()
        val password = accountView.resetPasswordValue()
        call({
            // The ticket is taken first, so a sign-in that starts meanwhile is not closed by the reset.
            val ticket = activity.session.beginPasswordResetBoundary()
            val outcome = activity.onboarding.confirmPasswordReset(email, code, password)
            // The boundary is completed only after a successful confirmation; on failure closed is
            // null.
            outcome to (if (outcome == AccountActionOutcome.Success) activity.session.completePasswordResetBoundary(ticket) else null)
        }) { (outcome, closed) ->
            if (outcome is AccountActionOutcome.Failed) {
                message = failureText(outcome.failure)
                return@call
            }
            // On success the login field gets the reset email. The message reports a failed close
            // if there was one, and otherwise the success text.
            loginEmail.setText(email)
            accountView.clearSecrets()
            surface = AccountSurface.LOGIN
            message = if (closed is AccountSessionState.Failed) {
                stateText(closed)
            } else {
                activity.getString(R.string.account_password_reset_success)
            }
        }
    }

    fun updateDisplayName() {
        val name = accountView.displayName()
        call({ activity.session.updateDisplayName(name) }) {
            message = outcomeText(it, R.string.account_display_name_updated)
        }
    }

    /**
     * deleting shows the progress line until the result arrives; call() clears it.
     */
    fun confirmDeleteAccount() {
        deleting = true
        // Every outcome, including failures, ends with a message and the move to the account
        // boundary.
        call({ activity.session.deleteAccount() }) { outcome ->
            message = activity.getString(
                when (outcome) {
                    AccountDeletionOutcome.Deleted -> R.string.settings_delete_complete
                    AccountDeletionOutcome.SignedOut -> R.string.account_signed_out
                    is AccountDeletionOutcome.CleanupFailed ->
                        if (outcome.persistedCredentialRetained) R.string.settings_delete_cleanup_credential_error
                        else R.string.settings_delete_cleanup_boundary_error
                    is AccountDeletionOutcome.Failed -> when (outcome.failure) {
                        AccountFailure.NETWORK_UNAVAILABLE -> R.string.settings_delete_error_network
                        AccountFailure.RATE_LIMITED -> R.string.settings_delete_error_rate
                        else -> R.string.settings_delete_error_service
                    }
                },
            )
            // This only changes state; call() renders once the handler returns.
            leaveToAccountBoundary()
        }
    }

    fun openLegalDocument(document: RaceVibeLegalDocument) {
        // At most one legal dialog is kept open; opening another closes the previous one.
        legalDialog?.dismiss()
        legalDialog = LegalDocumentDialog(activity, document).also { it.show() }
    }

    /**
     * Both fields are read on the main thread. The password is cleared only on success, so a
     * failed attempt can be retried as typed.
     */
    private fun login() {
        val email = loginEmail.text.toString()
        val password = loginPassword.text.toString()
        signingIn = true
        call({ activity.session.login(email, password) }) { state ->
            if (state is AccountSessionState.SignedIn) {
                loginPassword.text.clear()
                activity.afterSignIn()
            } else {
                message = stateText(state)
            }
        }
    }

    private fun confirmLogout() {
        // Logout starts only from the dialog's positive button; cancel just closes it.
        logoutDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.account_logout_confirm_title)
            .setMessage(R.string.account_logout_confirm_message)
            .setNegativeButton(R.string.account_cancel, null)
            .setPositiveButton(R.string.account_logout_confirm_action) { _, _ -> logout() }
            .show()
    }

    /** The server logout may fail; the session still closes the local one and purges. */
    private fun logout() {
        // The radio shift stops first; the logout call waits until its close has reached the server.
        val awaitRadioClose = activity.staff.stopRadio()
        // The radio wait runs on the worker, so it blocks later account work there and not the
        // main thread. Whatever state logout returns, the page goes to the account boundary.
        call({ awaitRadioClose(); activity.session.logout() }) { state ->
            message = stateText(state)
            leaveToAccountBoundary()
        }
    }

    /**
     * Sets navigation only; the caller's render applies it.
     */
    private fun leaveToAccountBoundary() {
        surface = AccountSurface.LOGIN
        activity.navigation = AppShellNavigationPolicy.accountBoundary()
    }

    /**
     * This bypasses call(), so busy and message stay as they are. The begin step renders first so
     * the pending check shows, and the worker renders again when the check ends.
     */
    private fun checkAvailability() {
        activity.onboarding.beginAvailabilityCheck()
        activity.render()
        activity.worker.execute {
            activity.onboarding.checkAvailability()
            activity.main.post { activity.render() }
        }
    }

    private fun showLicences() {
        // The raw resource is read on the main thread each time the dialog opens.
        val text = activity.resources.openRawResource(R.raw.pretendard_ofl_1_1).bufferedReader().use { it.readText() }
        licenceDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.settings_pretendard_license_title)
            .setMessage(text)
            .setPositiveButton(R.string.legal_document_done, null)
            .show()
    }

    /** Runs [work] on the worker while the page is busy, then [done] and a render on the main thread. */
    private fun <T> call(work: () -> T, done: (T) -> Unit) {
        // All three flags are cleared before done(), whatever call set them, so a handler sees a
        // page that is no longer busy. The render after done() shows what it wrote.
        busy = true
        message = null
        activity.render()
        activity.worker.execute {
            val result = work()
            activity.main.post {
                busy = false
                signingIn = false
                deleting = false
                done(result)
                activity.render()
            }
        }
    }

    /**
     * Maps Success to the given text and any failure to failureText().
     */
    private fun outcomeText(outcome: AccountActionOutcome, success: Int): String = when (outcome) {
        AccountActionOutcome.Success -> activity.getString(success)
        is AccountActionOutcome.Failed -> failureText(outcome.failure)
    }

    /**
     * Returns null for states with nothing to report, such as SignedIn or Restoring; page() then
     * shows no fallback text.
     */
    private fun stateText(state: AccountSessionState): String? = when (state) {
        AccountSessionState.SignedOut -> activity.getString(R.string.account_signed_out)
        // A failed boundary purge is reported as SERVICE_UNAVAILABLE with the flag set.
        is AccountSessionState.Failed ->
            if (state.failure == AccountFailure.SERVICE_UNAVAILABLE && activity.session.boundaryCleanupIncomplete) {
                activity.getString(R.string.account_boundary_cleanup_incomplete)
            } else {
                failureText(state.failure)
            }
        else -> null
    }

    /**
     * The when has no else branch, so a new AccountFailure value does not compile until it is
     * given a message.
     */
    private fun failureText(failure: AccountFailure): String = activity.getString(
        when (failure) {
            AccountFailure.INVALID_INPUT -> R.string.account_error_input
            AccountFailure.INVALID_CREDENTIALS -> R.string.account_error_credentials
            AccountFailure.INVALID_SESSION -> R.string.account_signed_out
            AccountFailure.RATE_LIMITED -> R.string.account_error_rate
            AccountFailure.NETWORK_UNAVAILABLE -> R.string.account_error_network
            AccountFailure.SERVICE_UNAVAILABLE, AccountFailure.RESPONSE_REJECTED, AccountFailure.NOT_CONFIGURED ->
                R.string.account_error_service
            AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE -> R.string.account_error_storage
            AccountFailure.EMAIL_ALREADY_REGISTERED -> R.string.account_error_email_registered
            AccountFailure.DISPLAY_NAME_UNAVAILABLE -> R.string.account_error_display_name
            AccountFailure.CONSENT_REQUIRED -> R.string.account_error_consent
            AccountFailure.PASSWORD_RESET_UNAVAILABLE -> R.string.account_error_reset_unavailable
            AccountFailure.INVALID_VERIFICATION_CODE -> R.string.account_error_code
            AccountFailure.VERIFICATION_CODE_EXPIRED -> R.string.account_error_code_expired
            AccountFailure.VERIFICATION_ATTEMPTS_EXHAUSTED -> R.string.account_error_code_exhausted
            AccountFailure.SIGNUP_VERIFICATION_REQUIRED -> R.string.account_error_verification_required
            AccountFailure.SIGNUP_VERIFICATION_UNAVAILABLE -> R.string.account_error_verification_unavailable
        },
    )

    /**
     * Signed in, the hero shows the display name and email; signed out, a title and two lines of
     * detail.
     */
    private fun bindHero(signedIn: AccountSessionState.SignedIn?) {
        hero.removeAllViews()
        if (signedIn != null) {
            hero.addView(heading(signedIn.summary.displayName).apply { textSize = 22f })
            hero.addView(body(signedIn.summary.email), top(4))
        } else {
            hero.addView(heading(activity.getString(R.string.my_signed_out_title)).apply { textSize = 22f })
            hero.addView(body(activity.getString(R.string.my_signed_out_detail)), top(4))
            hero.addView(body(activity.getString(R.string.my_signed_out_roles)), top(4))
        }
    }

    private fun bindParticipation() {
        participation.removeAllViews()
        participation.addView(heading(activity.getString(R.string.my_participation_title)))
        // The projection combines the session, the events, runner identities and verified staff.
        // Any incomplete source marks participation incomplete.
        val projection = MyParticipationProjectionPolicy.project(
            MyParticipationInput(
                session = activity.session.state,
                events = activity.events.events(),
                runnerIdentities = activity.runner.identities(),
                verifiedStaff = activity.staff.verifiedStaff(),
                // A failed load of the account's events leaves MY incomplete, as it leaves HOME in error.
                participationIncomplete = activity.runner.participationIncomplete() || activity.staff.participationIncomplete() ||
                    activity.events.accountState() == EventCatalogLoadState.ERROR,
            ),
        )
        // READY shows a notice only when partial; a complete READY adds no notice.
        val notice = when (projection.state) {
            MyParticipationState.LOADING -> R.string.my_participation_loading
            MyParticipationState.SIGNED_OUT -> R.string.my_participation_signed_out
            MyParticipationState.EMPTY -> R.string.my_participation_empty
            MyParticipationState.ERROR -> R.string.my_participation_error
            MyParticipationState.READY -> if (projection.partial) R.string.my_participation_partial else null
        }
        notice?.let { participation.addView(body(activity.getString(it)), top(6)) }
        val bibLabel = activity.getString(R.string.home_runner_bib_label)
        // One card per projected runner, then one per staff role, in projection order.
        projection.runners.forEach { runner ->
            participation.addView(
                row(runner.eventName, activity.getString(R.string.my_runner_verified), "$bibLabel ${runner.bib} · ${runner.courseLabel}") {
                    addView(button(R.string.my_open_runner) { activity.openEventDetail(runner.eventId) }, top(10))
                },
                top(10),
            )
        }
        projection.staff.forEach { staff ->
            participation.addView(
                row(staff.eventName, staff.roleTitle, staff.displayName) {
                    addView(button(R.string.my_open_staff) { activity.staff.openStaffSummary(staff) }, top(10))
                },
                top(10),
            )
        }
    }

    /**
     * The action lambda runs with the card as its receiver, so its addView lands below the detail
     * text.
     */
    private fun row(title: String, overline: String, detail: String, action: LinearLayout.() -> Unit) = column().apply {
        setPadding(dp(18), dp(14), dp(18), dp(16))
        background = GradientDrawable().apply {
            setColor(activity.getColor(R.color.rv_surface))
            setStroke(dp(1), activity.getColor(R.color.rv_divider))
            cornerRadius = dp(20).toFloat()
        }
        addView(subheading(overline))
        addView(heading(title), top(4))
        addView(body(detail), top(4))
        action()
    }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    private fun field(hint: Int, variation: Int) = EditText(activity).apply {
        setHint(hint)
        contentDescription = activity.getString(hint)
        isSingleLine = true
        // The input type combines the text class with the given variation, such as email address
        // or password.
        inputType = InputType.TYPE_CLASS_TEXT or variation
        minimumHeight = dp(58)
        setPadding(dp(16), 0, dp(16), 0)
        background = GradientDrawable().apply {
            setColor(activity.getColor(R.color.rv_surface))
            setStroke(dp(1), activity.getColor(R.color.rv_divider))
            cornerRadius = dp(18).toFloat()
        }
    }

    private fun button(label: Int, action: () -> Unit) = Button(activity).apply {
        setText(label)
        isAllCaps = false
        minimumHeight = dp(52)
        contentDescription = activity.getString(label)
        // The click lambda runs the action each time, with no guard against repeated taps.
        setOnClickListener { action() }
    }

    private fun heading(value: String) = TextView(activity).apply {
        text = value
        textSize = 18f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(activity.getColor(R.color.rv_ink))
    }

    private fun subheading(label: Int) = subheading(activity.getString(label))

    private fun subheading(value: String) = TextView(activity).apply {
        text = value
        textSize = 12f
        letterSpacing = 0.08f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(activity.getColor(R.color.rv_muted))
    }

    private fun body(value: String) = TextView(activity).apply {
        text = value
        textSize = 15f
        setTextColor(activity.getColor(R.color.rv_muted))
    }

    /**
     * Full width and wrapped height, with a top margin given in dp.
     */
    private fun top(value: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    /**
     * The result is truncated: 20 dp at a density of 2.625 gives 52.5, stored as 52 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Hidden views use GONE, so they take no space in the column.
     */
    private fun visible(value: Boolean) = if (value) View.VISIBLE else View.GONE

    private companion object {
        /**
         * Bundle key for the saved surface name.
         */
        const val SavedSurface = "account.surface"
    }
}
