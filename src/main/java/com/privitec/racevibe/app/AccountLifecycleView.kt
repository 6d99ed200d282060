/*
 * Builds a vertical account form with two entry buttons, four panes (sign-up, reset request, reset
 * confirmation, profile) and a shared status line. The host assigns the callback properties and
 * drives everything through bind, which stores the surface, verification state and busy flag,
 * shows the matching pane, refreshes the status texts and then calls updateEnabled. Every
 * keystroke in the ten text fields and every consent toggle also re-runs updateEnabled, which
 * reads the current field texts against the state from the last bind. The getters and clear
 * methods let the host read and wipe the inputs, and clicks only invoke callbacks, so nothing
 * changes pane until the host calls bind again.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Panes and buttons are created once and only shown, hidden, enabled or disabled afterwards; no
 * view is added or removed after init.
 */
internal class AccountLifecycleView(context: Context) : LinearLayout(context) {
    private val signupEntry = action(R.string.account_signup)
    private val resetEntry = action(R.string.account_password_reset)
    private val signupGroup = LinearLayout(context).apply { orientation = VERTICAL }
    private val resetRequestGroup = LinearLayout(context).apply { orientation = VERTICAL }
    private val resetConfirmGroup = LinearLayout(context).apply { orientation = VERTICAL }
    private val profileGroup = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Empty at creation; bind fills signupStatus from the verification state and actionStatus from
     * the host message.
     */
    private val signupStatus = body("")
    private val actionStatus = body("")
    /**
     * Flags passed to field pick the keyboard type; password and code fields also skip saved view
     * state.
     */
    private val signupEmail = field(R.string.account_email_hint, email = true)
    private val signupName = field(R.string.account_display_name_hint)
    private val signupPassword = field(R.string.account_new_password_hint, password = true)
    private val signupConfirmation = field(R.string.account_password_confirmation_hint, password = true)
    private val ageConsent = consent(R.string.account_consent_age)
    private val termsConsent = consent(R.string.account_consent_terms)
    private val privacyConsent = consent(R.string.account_consent_privacy)
    private val locationConsent = consent(R.string.account_consent_location)
    private val sendVerification = action(R.string.account_send_verification)
    private val retryVerification = action(R.string.account_verification_retry)
    private val verificationCode = field(R.string.account_verification_code_hint, code = true)
    private val confirmVerification = action(R.string.account_confirm_verification)
    private val submitSignup = action(R.string.account_signup_submit)
    private val signupBack = action(R.string.account_back_to_login)
    private val resetEmail = field(R.string.account_email_hint, email = true)
    private val requestReset = action(R.string.account_password_reset_request)
    private val resetRequestBack = action(R.string.account_back_to_login)
    private val resetCode = field(R.string.account_verification_code_hint, code = true)
    private val resetPassword = field(R.string.account_new_password_hint, password = true)
    private val resetConfirmation = field(R.string.account_password_confirmation_hint, password = true)
    private val resetSessionWarning = body(context.getString(R.string.account_reset_session_warning))
    private val confirmReset = action(R.string.account_password_reset_confirm)
    private val resetConfirmBack = action(R.string.account_back_to_login)
    private val profileName = field(R.string.account_display_name_hint)
    private val updateProfile = action(R.string.account_display_name_update)
    /**
     * Last surface passed to bind, read by preferredLoginEmail; starts at LOGIN.
     */
    private var surface = AccountSurface.LOGIN
    /**
     * Last state passed to bind; updateEnabled uses it to choose which verification controls are
     * shown and when sign-up can be submitted.
     */
    private var verificationState = SignupVerificationState.UNKNOWN
    /**
     * Display name last accepted from the signed-in summary, null until the first signed-in bind;
     * updateProfile stays disabled while the field's normalized name equals it.
     */
    private var currentDisplayName: String? = null
    /**
     * When true, updateEnabled disables every field, consent box and button.
     */
    private var busy = false

    /**
     * Each callback defaults to a no-op, so a click before the host assigns one does nothing.
     */
    var onOpenSignup: () -> Unit = {}
    var onOpenReset: () -> Unit = {}
    var onBackToLogin: () -> Unit = {}
    var onSignupEmailChanged: (String) -> Unit = {}
    var onSendVerification: () -> Unit = {}
    var onRetryVerification: () -> Unit = {}
    var onConfirmVerification: () -> Unit = {}
    var onSubmitSignup: () -> Unit = {}
    var onRequestReset: () -> Unit = {}
    var onConfirmReset: () -> Unit = {}
    var onUpdateDisplayName: () -> Unit = {}

    init {
        orientation = VERTICAL
        addView(signupEntry, top(8))
        addView(resetEntry, top(8))
        addView(signupGroup, top(16))
        addView(resetRequestGroup, top(16))
        addView(resetConfirmGroup, top(16))
        addView(profileGroup, top(16))

        signupGroup.addView(section(context.getString(R.string.account_signup_title)))
        signupGroup.addView(body(context.getString(R.string.account_signup_detail)), top(6))
        signupGroup.addView(signupEmail, top(12))
        signupGroup.addView(signupName, top(8))
        // Only the sign-up password is added through PasswordRevealField.wrap; the other password
        // fields are added as plain EditTexts.
        signupGroup.addView(PasswordRevealField.wrap(signupPassword), top(8))
        signupGroup.addView(signupConfirmation, top(8))
        signupGroup.addView(ageConsent, top(8))
        signupGroup.addView(termsConsent, top(4))
        signupGroup.addView(privacyConsent, top(4))
        signupGroup.addView(locationConsent, top(4))
        signupGroup.addView(signupStatus, top(10))
        // Retry shows only in UNAVAILABLE (set in bind); send, code and confirm visibility is set
        // in updateEnabled.
        signupGroup.addView(retryVerification, top(8))
        signupGroup.addView(sendVerification, top(8))
        signupGroup.addView(verificationCode, top(8))
        signupGroup.addView(confirmVerification, top(8))
        signupGroup.addView(submitSignup, top(12))
        signupGroup.addView(signupBack, top(8))

        resetRequestGroup.addView(section(context.getString(R.string.account_password_reset_title)))
        resetRequestGroup.addView(body(context.getString(R.string.account_password_reset_detail)), top(6))
        resetRequestGroup.addView(resetEmail, top(12))
        resetRequestGroup.addView(requestReset, top(10))
        resetRequestGroup.addView(resetRequestBack, top(8))

        resetConfirmGroup.addView(section(context.getString(R.string.account_password_reset_sent_title)))
        resetConfirmGroup.addView(body(context.getString(R.string.account_password_reset_sent_detail)), top(6))
        resetConfirmGroup.addView(resetCode, top(12))
        resetConfirmGroup.addView(resetPassword, top(8))
        resetConfirmGroup.addView(resetConfirmation, top(8))
        resetConfirmGroup.addView(resetSessionWarning, top(10))
        resetConfirmGroup.addView(confirmReset, top(10))
        resetConfirmGroup.addView(resetConfirmBack, top(8))

        profileGroup.addView(section(context.getString(R.string.account_profile_title)))
        profileGroup.addView(body(context.getString(R.string.account_profile_detail)), top(6))
        profileGroup.addView(profileName, top(10))
        profileGroup.addView(updateProfile, top(8))
        // actionStatus sits in the outer layout rather than a pane, so a message shows on every
        // surface, signed in or out.
        addView(actionStatus, top(10))

        signupEntry.setOnClickListener { onOpenSignup() }
        resetEntry.setOnClickListener { onOpenReset() }
        // Entry buttons get a muted text colour, no press elevation animation and a background
        // that is transparent except while pressed.
        listOf(signupEntry, resetEntry).forEach { button ->
            button.stateListAnimator = null
            button.setTextColor(context.getColor(R.color.rv_muted))
            button.background = pressedSurface()
        }
        listOf(signupBack, resetRequestBack, resetConfirmBack).forEach { button -> button.setOnClickListener { onBackToLogin() } }
        sendVerification.setOnClickListener { onSendVerification() }
        retryVerification.setOnClickListener { onRetryVerification() }
        confirmVerification.setOnClickListener { onConfirmVerification() }
        submitSignup.setOnClickListener { onSubmitSignup() }
        requestReset.setOnClickListener { onRequestReset() }
        confirmReset.setOnClickListener { onConfirmReset() }
        updateProfile.setOnClickListener { onUpdateDisplayName() }
        // One watcher is shared by all ten fields; since updateEnabled reads every field, any edit
        // can change any button's enabled state.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = updateEnabled()
            override fun afterTextChanged(text: Editable?) = Unit
        }
        listOf(signupEmail, signupName, signupPassword, signupConfirmation, verificationCode, resetEmail, resetCode, resetPassword, resetConfirmation, profileName)
            .forEach { it.addTextChangedListener(watcher) }
        // Ticking or unticking a consent changes whether sign-up can be submitted, so it re-runs
        // the same check.
        listOf(ageConsent, termsConsent, privacyConsent, locationConsent).forEach { box ->
            box.setOnCheckedChangeListener { _, _ -> updateEnabled() }
        }
        // Reports the sign-up email after each change, including changes made by setText in
        // showSignup and by clearSignup, which sends an empty string.
        signupEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(text: Editable?) = onSignupEmailChanged(text?.toString().orEmpty())
        })
        // Polite live regions let screen readers announce new status text without interrupting.
        signupStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        actionStatus.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        resetSessionWarning.contentDescription = context.getString(R.string.account_reset_session_warning)
        // Fields not listed here keep IME_ACTION_NEXT from field.
        resetEmail.imeOptions = EditorInfo.IME_ACTION_SEND
        verificationCode.imeOptions = EditorInfo.IME_ACTION_DONE
        resetCode.imeOptions = EditorInfo.IME_ACTION_NEXT
        resetPassword.imeOptions = EditorInfo.IME_ACTION_NEXT
        resetConfirmation.imeOptions = EditorInfo.IME_ACTION_DONE
        profileName.imeOptions = EditorInfo.IME_ACTION_DONE
        // Keyboard actions go through triggerEditorAction, so they fire the same callback as the
        // button and only while that button is enabled.
        resetEmail.setOnEditorActionListener { _, actionId, _ -> triggerEditorAction(actionId, EditorInfo.IME_ACTION_SEND, requestReset, onRequestReset) }
        verificationCode.setOnEditorActionListener { _, actionId, _ -> triggerEditorAction(actionId, EditorInfo.IME_ACTION_DONE, confirmVerification, onConfirmVerification) }
        resetConfirmation.setOnEditorActionListener { _, actionId, _ -> triggerEditorAction(actionId, EditorInfo.IME_ACTION_DONE, confirmReset, onConfirmReset) }
        profileName.setOnEditorActionListener { _, actionId, _ -> triggerEditorAction(actionId, EditorInfo.IME_ACTION_DONE, updateProfile, onUpdateDisplayName) }
    }

    /**
     * Prefills only an empty field, so an address already typed on the sign-up pane is kept; for
     * example "a@b" stays even when "x@y" is passed.
     */
    fun showSignup(prefillEmail: String) {
        if (signupEmail.text.isEmpty()) signupEmail.setText(prefillEmail)
    }
    /**
     * Always overwrites the reset email and puts the cursor at its end.
     */
    fun showReset(prefillEmail: String) {
        resetEmail.setText(prefillEmail)
        resetEmail.setSelection(resetEmail.text.length)
    }
    /**
     * The reset email is kept, so the host can send a new code to the same address.
     */
    fun clearResetConfirmationFields() {
        resetCode.text.clear()
        resetPassword.text.clear()
        resetConfirmation.text.clear()
    }

    /**
     * Both reset surfaces read resetEmail because the confirmation pane has no email field of its
     * own; LOGIN gives an empty string.
     */
    fun preferredLoginEmail(): String = when (surface) {
        AccountSurface.SIGNUP -> signupEmail.text.toString()
        AccountSurface.RESET_REQUEST, AccountSurface.RESET_CONFIRM -> resetEmail.text.toString()
        AccountSurface.LOGIN -> ""
    }

    /**
     * Arguments are positional: email, password, display name, confirmation, then the four
     * consents. Reordering them would silently swap values in the draft.
     */
    fun signupDraft(): SignupDraft = SignupDraft(
        signupEmail.text.toString(), signupPassword.text.toString(), signupName.text.toString(), signupConfirmation.text.toString(),
        SignupConsentAnswers(ageConsent.isChecked, termsConsent.isChecked, privacyConsent.isChecked, locationConsent.isChecked),
    )
    fun signupVerificationEmail(): String = signupEmail.text.toString()
    fun signupVerificationCode(): String = verificationCode.text.toString()
    fun resetRequestEmail(): String = resetEmail.text.toString()
    fun resetCodeValue(): String = resetCode.text.toString()
    fun resetPasswordValue(): String = resetPassword.text.toString()
    fun resetConfirmationValue(): String = resetConfirmation.text.toString()
    fun displayName(): String = profileName.text.toString()

    /**
     * Wipes passwords and codes on both panes; emails, names and consents stay, and each clear
     * fires the watchers.
     */
    fun clearSecrets() {
        signupPassword.text.clear(); signupConfirmation.text.clear(); verificationCode.text.clear()
        resetCode.text.clear(); resetPassword.text.clear(); resetConfirmation.text.clear()
    }

    /**
     * After a sign-up, the form holds nothing of that person: the next one starts empty and unticked.
     */
    fun clearSignup() {
        // Passwords and the verification code are left to clearSecrets.
        signupEmail.text.clear(); signupName.text.clear()
        listOf(ageConsent, termsConsent, privacyConsent, locationConsent).forEach { it.isChecked = false }
    }

    /**
     * State is stored first because updateEnabled, called at the end, reads these fields rather
     * than the arguments.
     */
    fun bind(surface: AccountSurface, signedIn: AccountSessionState.SignedIn?, verificationState: SignupVerificationState, busy: Boolean, message: String?) {
        this.surface = surface
        this.verificationState = verificationState
        this.busy = busy
        val signedOut = signedIn == null
        signupEntry.visibility = visible(signedOut && surface == AccountSurface.LOGIN)
        resetEntry.visibility = visible(signedOut && surface == AccountSurface.LOGIN)
        signupGroup.visibility = visible(signedOut && surface == AccountSurface.SIGNUP)
        resetRequestGroup.visibility = visible(signedOut && surface == AccountSurface.RESET_REQUEST)
        resetConfirmGroup.visibility = visible(signedOut && surface == AccountSurface.RESET_CONFIRM)
        // While signed in, only the profile pane is shown, whatever surface is passed; the entry
        // buttons and the other panes are hidden.
        profileGroup.visibility = visible(signedOut.not())
        // Only take over the new display name when the user is not editing a different one.
        if (signedIn != null && currentDisplayName != signedIn.summary.displayName) {
            val typed = profileName.text.toString().trim()
            // Example: current "Ana", new "Bo". If the field is not focused it becomes "Bo". If it
            // is focused holding "Anna", nothing changes and currentDisplayName stays "Ana", so a
            // later bind tries again. If the user already typed "Bo", only the record is updated,
            // keeping the cursor.
            if (!profileName.hasFocus() || typed == signedIn.summary.displayName) {
                currentDisplayName = signedIn.summary.displayName
                if (typed != signedIn.summary.displayName) {
                    profileName.setText(signedIn.summary.displayName)
                    profileName.setSelection(profileName.text.length)
                }
            }
        }
        // UNKNOWN and CHECKING share the same checking message.
        signupStatus.text = context.getString(when (verificationState) {
            SignupVerificationState.UNKNOWN, SignupVerificationState.CHECKING -> R.string.account_verification_checking
            SignupVerificationState.OPEN -> R.string.account_verification_open
            SignupVerificationState.CLOSED -> R.string.account_verification_closed
            SignupVerificationState.REQUESTED -> R.string.account_verification_requested
            SignupVerificationState.VERIFIED -> R.string.account_verification_verified
            SignupVerificationState.UNAVAILABLE -> R.string.account_verification_unavailable
        })
        retryVerification.visibility = visible(verificationState == SignupVerificationState.UNAVAILABLE)
        actionStatus.text = message.orEmpty()
        // Null and empty messages both hide the status line, so it takes no space.
        actionStatus.visibility = visible(message.isNullOrEmpty().not())
        updateEnabled()
    }

    /**
     * Runs on every bind, keystroke and consent toggle. Before the first bind, busy is false and
     * the state is UNKNOWN, so verification controls are hidden and sign-up cannot be submitted.
     */
    private fun updateEnabled() {
        listOf(signupEmail, signupName, signupPassword, signupConfirmation, verificationCode, resetEmail, resetCode, resetPassword, resetConfirmation, profileName)
            .forEach { it.isEnabled = busy.not() }
        listOf(ageConsent, termsConsent, privacyConsent, locationConsent).forEach { it.isEnabled = busy.not() }
        signupEntry.isEnabled = busy.not(); resetEntry.isEnabled = busy.not()
        val draft = signupDraft()
        // The policy's email and displayName return null for rejected input. All five checks must
        // pass, including an exact match between password and confirmation.
        val signupInputReady = AccountInputPolicy.email(draft.email) != null &&
            AccountInputPolicy.displayName(draft.displayName) != null &&
            AccountInputPolicy.validPassword(draft.password) &&
            draft.password == draft.confirmation &&
            draft.consents.grantsAllRequired
        // Sending stays available in REQUESTED, so a new code can be asked for while the code
        // field is shown.
        val verificationAvailable = verificationState in setOf(SignupVerificationState.OPEN, SignupVerificationState.REQUESTED)
        sendVerification.visibility = visible(verificationAvailable)
        sendVerification.isEnabled = busy.not() && verificationAvailable && AccountInputPolicy.email(draft.email) != null
        retryVerification.isEnabled = busy.not() && verificationState == SignupVerificationState.UNAVAILABLE
        // The code field and its confirm button appear only in REQUESTED and are shown and hidden
        // together.
        verificationCode.visibility = visible(verificationState == SignupVerificationState.REQUESTED)
        confirmVerification.visibility = verificationCode.visibility
        confirmVerification.isEnabled = busy.not() && AccountInputPolicy.verificationCode(verificationCode.text.toString()) != null
        // Sign-up can be submitted in CLOSED without any code step, or in VERIFIED. In OPEN,
        // REQUESTED or UNAVAILABLE it stays disabled even with valid input.
        submitSignup.isEnabled = busy.not() && signupInputReady && verificationState in setOf(SignupVerificationState.CLOSED, SignupVerificationState.VERIFIED)
        signupBack.isEnabled = busy.not()
        // Only the email decides here; the reset request pane has no other input.
        requestReset.isEnabled = busy.not() && AccountInputPolicy.email(resetEmail.text.toString()) != null
        resetRequestBack.isEnabled = busy.not()
        // Example: a valid code with passwords "abc123!" and "abc123?" keeps confirm disabled
        // until both match exactly.
        confirmReset.isEnabled = busy.not() &&
            AccountInputPolicy.verificationCode(resetCode.text.toString()) != null &&
            AccountInputPolicy.validPassword(resetPassword.text.toString()) &&
            resetPassword.text.toString() == resetConfirmation.text.toString()
        resetConfirmBack.isEnabled = busy.not()
        // The policy's normalized name is compared, not the raw text; if it equals
        // currentDisplayName, takeIf gives null and the button is disabled.
        updateProfile.isEnabled = busy.not() &&
            AccountInputPolicy.displayName(profileName.text.toString())?.takeIf { it != currentDisplayName } != null
    }

    /**
     * The hint also becomes the content description, so screen readers name the field even once it
     * has text.
     */
    private fun field(hint: Int, email: Boolean = false, password: Boolean = false, code: Boolean = false) = EditText(context).apply {
        setHint(hint)
        contentDescription = context.getString(hint)
        isSingleLine = true
        inputType = when {
            email -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Codes use the number keyboard class.
            code -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_NORMAL
            else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        }
        imeOptions = EditorInfo.IME_ACTION_NEXT
        if (email) setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        // The same new-password hint goes on every password field, including both confirmation
        // fields and the reset pair.
        if (password) setAutofillHints("newPassword")
        // Secrets are not kept in the saved view state.
        if (password || code) isSaveEnabled = false
        minimumHeight = dp(58)
        setPadding(dp(16), 0, dp(16), 0)
        background = outlinedField()
    }

    private fun consent(label: Int) = CheckBox(context).apply {
        setText(label); contentDescription = context.getString(label)
    }

    /**
     * Returns true to consume the keyboard action only when it matches the expected one and the
     * button is enabled. Otherwise it returns false and the callback is not run.
     */
    private fun triggerEditorAction(actionId: Int, imeAction: Int, button: Button, action: () -> Unit): Boolean {
        if (actionId != imeAction || button.isEnabled.not()) return false
        action()
        return true
    }

    /**
     * Each button's label doubles as its content description.
     */
    private fun action(label: Int) = Button(context).apply {
        setText(label); isAllCaps = false; minimumHeight = dp(52); contentDescription = context.getString(label)
    }
    private fun outlinedField() = GradientDrawable().apply {
        setColor(context.getColor(R.color.rv_surface)); setStroke(dp(1), context.getColor(R.color.rv_divider)); cornerRadius = dp(18).toFloat()
    }
    /**
     * A StateListDrawable uses the first matching entry, and the empty state set matches
     * everything, so the pressed entry must be added first.
     */
    private fun pressedSurface() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply { setColor(context.getColor(R.color.rv_navigation_pressed)); cornerRadius = dp(16).toFloat() })
        addState(intArrayOf(), GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = dp(16).toFloat() })
    }
    private fun section(value: String) = text(value, 20f, true, R.color.rv_ink)
    private fun body(value: String) = text(value, 15f, false, R.color.rv_muted)
    private fun text(value: String, size: Float, bold: Boolean, color: Int) = TextView(context).apply {
        text = value; textSize = size; if (bold) typeface = RaceVibeTypography.bold(resources); setTextColor(context.getColor(color))
    }
    /**
     * Every child gets full width, content height and a top margin in dp.
     */
    private fun top(value: Int) = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(value) }
    /**
     * Truncates toward zero: at density 2.625, 58 dp gives 152.25 and becomes 152 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Hidden views use GONE, so they take no space and the visible pane closes up.
     */
    private fun visible(value: Boolean) = if (value) View.VISIBLE else View.GONE
}
