/*
 * Builds a vertical screen body that switches, on each bind, between a role-check message, a retry
 * prompt, a three-field claim form, and a confirmed-role view that ends in a duty card. Callers
 * register actions through the setOn methods; bind then clears and recreates every child from the
 * Model. The three EditText fields, the five live duty lines and the finish button are created
 * once and moved into each new layout, so typed text and the finish button's hold listeners
 * outlive a rebuild. tick rewrites only those live lines and does nothing until a bind has built a
 * duty card.
 */
package com.privitec.racevibe.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The field-role screen body: the role check, the claim form, or the confirmed role with its links
 * and the duty card. Rebuilt on every bind; the claim fields keep their text across binds, and
 * tick refreshes only the duty card's live lines.
 */
internal class StaffFieldRoleView(context: Context, private val eventName: String) : LinearLayout(context) {
    /**
     * Everything bind needs: the state to render, whether an action is in flight (which disables
     * the action buttons), and the location permission state shown on a duty card that is not on
     * duty.
     */
    data class Model(
        val state: StaffFieldRoleState,
        val busy: Boolean,
        val locationPermissionState: RunnerLocationPermissionState,
    )

    /**
     * Callbacks default to no-ops. Most are handed by value to button or link during bind, so a
     * replacement set afterwards takes effect only at the next bind; claim and finishDuty are read
     * when the click or long press happens.
     */
    private var retryRole: () -> Unit = {}
    private var claim: (String, String, String) -> Unit = { _, _, _ -> }
    private var startDuty: () -> Unit = {}
    private var finishDuty: () -> Unit = {}
    private var openRadio: () -> Unit = {}
    private var openConsent: () -> Unit = {}
    private var openSchedule: () -> Unit = {}
    private var openProgress: () -> Unit = {}
    private var openRace: () -> Unit = {}
    private var resolveLocationPermission: () -> Unit = {}
    private var openAppSettings: () -> Unit = {}

    /**
     * Created once with the view rather than in bind, which is what keeps the user's typed text
     * across rebuilds.
     */
    private val loginField = field(R.string.staff_claim_login_id_hint, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
    private val last4Field = field(R.string.staff_claim_last4_hint, InputType.TYPE_CLASS_NUMBER)
    private val codeField = field(R.string.staff_claim_code_hint, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)

    // The duty card's live lines, refreshed by tick.
    private val stopwatch = heading("").apply {
        // Tabular figures give every digit the same width, so the running time does not shift
        // sideways as it counts.
        textSize = 34f
        fontFeatureSettings = "tnum"
    }
    private val startedAt = body("")
    private val battery = body("")
    private val transmission = body("")
    private val periods = body("")
    /**
     * Non-null only while the current layout holds a duty card: bind clears it and dutyCard() sets
     * it, and tick uses it as its gate.
     */
    private var dutyCard: View? = null
    /**
     * Kept across binds, unlike the start button, so the touch and long-click listeners installed
     * once in init stay attached.
     */
    private val finishButton = Button(context).apply {
        isAllCaps = false
        minimumHeight = dp(56)
    }
    /**
     * The label the finish button goes back to when a hold ends, is cancelled or completes; reset
     * from the duty phase each time a card is built.
     */
    private var finishLabel = R.string.staff_duty_finish

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(24))
        // Runs once; the listeners live on the persistent finish button, so rebuilding the card
        // does not reinstall them.
        installFinishHold()
    }

    fun setOnRetryRole(action: () -> Unit) { retryRole = action }
    fun setOnClaim(action: (staffLoginId: String, last4: String, claimCode: String) -> Unit) { claim = action }
    fun setOnStartDuty(action: () -> Unit) { startDuty = action }
    fun setOnFinishDuty(action: () -> Unit) { finishDuty = action }
    fun setOnOpenRadio(action: () -> Unit) { openRadio = action }
    fun setOnOpenConsent(action: () -> Unit) { openConsent = action }
    fun setOnOpenSchedule(action: () -> Unit) { openSchedule = action }
    fun setOnOpenProgress(action: () -> Unit) { openProgress = action }
    fun setOnOpenRace(action: () -> Unit) { openRace = action }
    fun setOnResolveLocationPermission(action: () -> Unit) { resolveLocationPermission = action }
    fun setOnOpenAppSettings(action: () -> Unit) { openAppSettings = action }

    /** Drops a running finish hold and the pressed state, as when the screen stops. */
    fun cancelActiveInteraction() {
        // Stops the pending long press so it does not go on to call finishDuty, and the label
        // reset undoes the holding text set on ACTION_DOWN.
        finishButton.cancelLongPress()
        finishButton.isPressed = false
        finishButton.setText(finishLabel)
    }

    fun bind(model: Model) {
        // dutyCard is cleared together with the children so tick stays inert unless this bind
        // builds a new card.
        removeAllViews()
        dutyCard = null
        addView(heading(eventName).apply { textSize = 20f }, top(8))
        when (val state = model.state) {
            StaffFieldRoleState.Checking -> addView(body(context.getString(R.string.staff_field_role_checking)), top(16))
            StaffFieldRoleState.Unavailable -> {
                addView(title(R.string.staff_field_role_unavailable_title), top(16))
                addView(body(context.getString(R.string.staff_field_role_unavailable_body)), top(6))
                addView(button(R.string.staff_field_role_unavailable_action, !model.busy, retryRole), top(16))
            }
            // Claiming always shows a disabled submit with the submitting label, whatever busy
            // says; a Claim state disables it only while busy.
            StaffFieldRoleState.Claiming -> claimForm(null, false, claiming = true)
            is StaffFieldRoleState.Claim -> claimForm(state.failure, state.mismatch, claiming = model.busy)
            is StaffFieldRoleState.Confirmed -> confirmed(state, model)
        }
    }

    /** Refreshes the duty card's live lines; the rest waits for the next bind. */
    fun tick(duty: StaffDutyPresentation) {
        // With no duty card in the layout the live views are detached, so there is nothing to
        // refresh.
        if (dutyCard == null) return
        // FINISHING counts as on duty, so the transmission line and the on-duty description stay
        // until the phase moves on.
        val onDuty = duty.phase == StaffDutyPhase.ON_DUTY || duty.phase == StaffDutyPhase.FINISHING
        stopwatch.text = duty.elapsedMs?.let(StaffDutyPresentationPolicy::elapsedText).orEmpty()
        // A null elapsed time hides the stopwatch instead of leaving an empty heading.
        stopwatch.visibility = if (duty.elapsedMs != null) VISIBLE else GONE
        // Only the parts that apply are joined with " · "; e.g. a start time plus
        // resumedAfterRelaunch, without the over-one-day flag, gives two parts. With none the text
        // is empty and the line is hidden.
        startedAt.text = listOfNotNull(
            duty.startedAtMs?.let {
                "${context.getString(R.string.staff_duty_started_at)} " +
                    StaffDutyScheduleFormat.clock(it, StaffDutyScheduleFormat.raceZone)
            },
            context.getString(R.string.staff_duty_resumed).takeIf { duty.resumedAfterRelaunch },
            context.getString(R.string.staff_duty_over_one_day).takeIf { duty.elapsedOverOneDay },
        ).joinToString(" · ")
        startedAt.visibility = if (startedAt.text.isEmpty()) GONE else VISIBLE
        // With both readings it shows start and current, e.g. 80% → 64%; with only a current
        // reading it uses the current-only label; without a current reading the start value is
        // dropped and only the charging or power-save parts can remain.
        battery.text = listOfNotNull(
            duty.currentBatteryPercent?.let { current ->
                duty.startedBatteryPercent?.let { "${context.getString(R.string.staff_duty_battery)} $it% → $current%" }
                    ?: "${context.getString(R.string.staff_duty_battery_current)} $current%"
            },
            context.getString(R.string.staff_duty_battery_charging).takeIf { duty.charging },
            context.getString(R.string.staff_duty_battery_low_power).takeIf { duty.powerSaveActive },
        ).joinToString(" · ")
        battery.visibility = if (battery.text.isEmpty()) GONE else VISIBLE
        // A missing transmission or ack age falls back to the pending text; visibility depends
        // only on the phase, not on this text.
        transmission.text = duty.transmission?.ackAgeSeconds
            ?.let { "${context.getString(R.string.staff_duty_transmission)} ${it}s" }
            ?: context.getString(R.string.staff_duty_transmission_pending)
        transmission.visibility = if (onDuty) VISIBLE else GONE
        // Sample and upload delays go through the policy's conversions, the first shown in seconds
        // and the second in minutes, each omitted when null.
        periods.text = listOfNotNull(
            duty.sampleAfterMs?.let {
                "${context.getString(R.string.staff_duty_period_sample_label)} " +
                    "${StaffDutyPresentationPolicy.periodSeconds(it)} ${context.getString(R.string.staff_duty_period_seconds)}"
            },
            duty.uploadAfterMs?.let {
                "${context.getString(R.string.staff_duty_period_upload_label)} " +
                    "${StaffDutyPresentationPolicy.periodMinutes(it)} ${context.getString(R.string.staff_duty_period_minutes)}"
            },
        ).joinToString(" · ")
        periods.visibility = if (periods.text.isEmpty()) GONE else VISIBLE
        // Reads the stopwatch text set above, so this step must stay after that update.
        dutyCard?.contentDescription = if (onDuty) {
            "${context.getString(R.string.staff_duty_accessibility_on)} ${stopwatch.text}"
        } else {
            context.getString(R.string.staff_duty_accessibility_idle)
        }
    }

    /**
     * mismatch chooses which title and body head the form, failure adds a danger-coloured message,
     * and claiming disables submit and swaps its label.
     */
    private fun claimForm(failure: StaffClaimFailure?, mismatch: Boolean, claiming: Boolean) {
        if (mismatch) {
            addView(title(R.string.staff_claim_mismatch_title), top(16))
            addView(body(context.getString(R.string.staff_claim_mismatch_body)), top(6))
        } else {
            addView(title(R.string.staff_field_role_none_title), top(16))
            addView(body(context.getString(R.string.staff_field_role_none_body)), top(6))
        }
        addFieldRow(R.string.staff_claim_login_id_label, loginField)
        addFieldRow(R.string.staff_claim_last4_label, last4Field)
        addFieldRow(R.string.staff_claim_code_label, codeField)
        addView(body(context.getString(R.string.staff_claim_code_note)).apply { textSize = 13f }, top(4))
        failure?.let {
            addView(body(context.getString(claimFailureText(it))).apply {
                setTextColor(context.getColor(R.color.rv_danger))
            }, top(12))
        }
        // The fields are read at click time, so whatever was typed since the last bind is passed
        // to claim exactly as entered.
        val submit = button(if (claiming) R.string.staff_claim_submitting else R.string.staff_claim_submit, !claiming) {
            claim(loginField.text.toString(), last4Field.text.toString(), codeField.text.toString())
        }
        addView(submit, top(16))
    }

    /**
     * The verified marker and role title always show; name and login rows appear only when
     * present, and the radio button only when canUseRadio.
     */
    private fun confirmed(state: StaffFieldRoleState.Confirmed, model: Model) {
        addView(overline(context.getString(R.string.staff_field_role_verified)), top(16))
        addView(title(
            if (state.role == StaffRoleClass.STAFF) R.string.staff_role_class_staff else R.string.staff_role_class_volunteer,
        ), top(4))
        state.displayName?.let { addView(identityRow(R.string.staff_field_role_name_label, it), top(8)) }
        state.staffLoginId?.let { addView(identityRow(R.string.staff_field_role_login_id_label, it), top(4)) }
        if (state.canUseRadio) addView(button(R.string.staff_field_role_open_radio, true, openRadio), top(16))
        addView(link(R.string.staff_schedule_open, R.string.staff_schedule_open_accessibility_hint, openSchedule), top(8))
        addView(link(R.string.staff_progress_open, R.string.staff_progress_open_accessibility_hint, openProgress), top(8))
        // Building the card sets the dutyCard field, and the tick call that follows fills the live
        // lines the card has only positioned.
        addView(dutyCard(state.duty, model), top(20))
        tick(state.duty)
    }

    /**
     * Holds the duty section: phase overline, any block notice, idle or finished text, the five
     * live lines, the permission row when off duty, the consent links, and either the start button
     * or the shared finish button.
     */
    private fun dutyCard(duty: StaffDutyPresentation, model: Model): View = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(18))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_staff_soft))
            cornerRadius = dp(20).toFloat()
        }
        // Set before anything is added, because tick at the end of confirmed needs it non-null.
        dutyCard = this
        val onDuty = duty.phase == StaffDutyPhase.ON_DUTY || duty.phase == StaffDutyPhase.FINISHING
        addView(overline(context.getString(if (onDuty) R.string.staff_duty_section_on else R.string.staff_duty_section_idle)))
        // Every block shows a danger-coloured title and a note; START_UNAVAILABLE reuses the
        // role-unavailable texts, and only SESSION_CONFLICT offers an action, which opens the
        // race.
        duty.block?.let { block ->
            val (title, note) = when (block) {
                StaffDutyBlock.AUTHORIZATION_REVOKED -> R.string.staff_duty_revoked_title to R.string.staff_duty_revoked_body
                StaffDutyBlock.SESSION_CONFLICT -> R.string.staff_duty_conflict_title to R.string.staff_duty_conflict_body
                StaffDutyBlock.FINAL_DRAIN_INCOMPLETE -> R.string.staff_duty_drain_title to R.string.staff_duty_drain_body
                StaffDutyBlock.START_UNAVAILABLE ->
                    R.string.staff_field_role_unavailable_title to R.string.staff_field_role_unavailable_body
            }
            addView(heading(context.getString(title)).apply { setTextColor(context.getColor(R.color.rv_danger)) }, top(6))
            addView(body(context.getString(note)), top(2))
            if (block == StaffDutyBlock.SESSION_CONFLICT) {
                addView(button(R.string.staff_duty_conflict_action, true, openRace), top(8))
            }
        }
        if (duty.justFinished) addView(heading(context.getString(R.string.staff_duty_finished)), top(6))
        // The idle heading appears only when no block notice and no finished heading were shown
        // and duty is not running.
        if (!onDuty && duty.block == null && !duty.justFinished) {
            addView(heading(context.getString(R.string.staff_duty_idle_title)), top(6))
            addView(body(context.getString(R.string.staff_duty_idle_body)), top(2))
        }
        // These views persist across binds, so each is detached from the previous card first;
        // Android's addView throws IllegalStateException for a child that still has a parent.
        listOf(stopwatch, startedAt, transmission, periods, battery).forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it, top(4))
        }
        // Off duty only, so permission prompts do not appear while duty is running.
        if (!onDuty) permissionRow(model.locationPermissionState)
        addView(body(context.getString(R.string.staff_duty_consent_line)).apply { textSize = 13f }, top(12))
        addView(link(R.string.staff_duty_consent_more, R.string.staff_duty_consent_more_accessibility, openConsent), top(2))
        (finishButton.parent as? ViewGroup)?.removeView(finishButton)
        when (duty.phase) {
            // The start button is rebuilt each time and enabled only in IDLE when not busy;
            // STARTING shows its own label and stays disabled.
            StaffDutyPhase.IDLE, StaffDutyPhase.STARTING -> addView(
                button(
                    if (duty.phase == StaffDutyPhase.STARTING) R.string.staff_duty_starting else R.string.staff_duty_start,
                    duty.phase == StaffDutyPhase.IDLE && !model.busy,
                    startDuty,
                ).apply { minimumHeight = dp(56) },
                top(16),
            )
            StaffDutyPhase.ON_DUTY, StaffDutyPhase.FINISHING -> {
                // Stored so the hold listeners and cancelActiveInteraction restore the right label
                // for this phase.
                finishLabel = if (duty.phase == StaffDutyPhase.FINISHING) R.string.staff_duty_finishing else R.string.staff_duty_finish
                finishButton.setText(finishLabel)
                // FINISHING disables the button, so ACTION_DOWN leaves the label alone and no long
                // press can fire.
                finishButton.isEnabled = duty.phase == StaffDutyPhase.ON_DUTY && !model.busy
                addView(finishButton, top(16))
            }
        }
    }

    /**
     * Adds one line naming what is still needed to start duty, followed by the matching button.
     */
    private fun LinearLayout.permissionRow(state: RunnerLocationPermissionState) {
        val message = when (state) {
            RunnerLocationPermissionState.NEEDS_FOREGROUND_PERMISSION -> R.string.staff_duty_permission_location
            RunnerLocationPermissionState.NEEDS_NOTIFICATION_PERMISSION -> R.string.staff_duty_permission_notification
            RunnerLocationPermissionState.LOCATION_SERVICES_DISABLED -> R.string.staff_duty_permission_services
            RunnerLocationPermissionState.OPEN_APP_SETTINGS -> R.string.staff_duty_permission_settings
            RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE -> R.string.staff_duty_permission_ready
        }
        addView(body(context.getString(message)), top(12))
        // READY adds no button, OPEN_APP_SETTINGS gets a dedicated settings button, and the other
        // states reuse their own message as the label of a button that calls
        // resolveLocationPermission.
        when (state) {
            RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE -> Unit
            RunnerLocationPermissionState.OPEN_APP_SETTINGS ->
                addView(button(R.string.staff_duty_permission_open_settings, true, openAppSettings), top(6))
            else -> addView(button(message, true, resolveLocationPermission), top(6))
        }
    }

    /** The finish button ends duty on a long press; while held it says so. */
    @SuppressLint("ClickableViewAccessibility")
    private fun installFinishHold() {
        // Returning false leaves each event to the Button, so its own long-press detection still
        // runs; this listener only swaps the label.
        finishButton.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> if (finishButton.isEnabled) finishButton.setText(R.string.staff_duty_finish_holding)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finishButton.setText(finishLabel)
            }
            false
        }
        // Restores the label, then calls the current finishDuty; returning true consumes the press
        // so no click follows.
        finishButton.setOnLongClickListener {
            finishButton.setText(finishLabel)
            finishDuty()
            true
        }
    }

    /**
     * The when is an expression, so every StaffClaimFailure needs a branch for this to compile.
     */
    private fun claimFailureText(failure: StaffClaimFailure): Int = when (failure) {
        StaffClaimFailure.CLAIM_REFUSED -> R.string.staff_claim_error_refused
        StaffClaimFailure.INVALID_SESSION -> R.string.staff_claim_error_session
        StaffClaimFailure.RATE_LIMITED -> R.string.staff_claim_error_rate
        StaffClaimFailure.NETWORK_UNAVAILABLE -> R.string.staff_claim_error_network
        StaffClaimFailure.SERVICE_UNAVAILABLE -> R.string.staff_claim_error_service
        StaffClaimFailure.RESPONSE_REJECTED -> R.string.staff_claim_error_response
    }

    /**
     * Detaches the persistent field from any earlier layout before adding it under its small
     * label.
     */
    private fun addFieldRow(label: Int, input: EditText) {
        addView(body(context.getString(label)).apply { textSize = 13f }, top(14))
        (input.parent as? ViewGroup)?.removeView(input)
        addView(input, top(4))
    }

    private fun field(hint: Int, type: Int) = EditText(context).apply {
        setHint(hint)
        setSingleLine()
        // TYPE_CLASS_NUMBER is used alone; anything else is treated as a flag and combined with
        // TYPE_CLASS_TEXT, so the caps flag becomes text input in capitals.
        inputType = if (type == InputType.TYPE_CLASS_NUMBER) type else InputType.TYPE_CLASS_TEXT or type
        textSize = 16f
        minHeight = dp(48)
        setTextColor(context.getColor(R.color.rv_ink))
        setHintTextColor(context.getColor(R.color.rv_muted))
        // The hint doubles as the spoken description, so the field is named even after text hides
        // the hint.
        contentDescription = context.getString(hint)
    }

    /**
     * The label takes all spare width through zero width and weight 1, pushing the value to the
     * end; the row's description joins a prefix, the label and the value.
     */
    private fun identityRow(label: Int, value: String) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(body(context.getString(label)), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(heading(value).apply { textSize = 15f })
        contentDescription = context.getString(R.string.staff_field_role_identity_row_accessibility) +
            ": ${context.getString(label)} $value"
    }

    /**
     * action is captured by value when the button is built, so a later setter change reaches it
     * only after a rebuild.
     */
    private fun button(label: Int, enabled: Boolean, action: () -> Unit) = Button(context).apply {
        setText(label)
        isAllCaps = false
        minimumHeight = dp(52)
        isEnabled = enabled
        setOnClickListener { action() }
    }

    /**
     * Always enabled; the spoken description is the label followed by the extra hint.
     */
    private fun link(label: Int, hint: Int, action: () -> Unit) = Button(context).apply {
        setText(label)
        isAllCaps = false
        minimumHeight = dp(48)
        contentDescription = "${context.getString(label)}. ${context.getString(hint)}"
        setOnClickListener { action() }
    }

    private fun overline(value: String) = TextView(context).apply {
        text = value
        textSize = 12f
        letterSpacing = 0.08f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_staff_text))
    }

    private fun title(label: Int) = heading(context.getString(label)).apply { textSize = 20f }

    private fun heading(value: String) = TextView(context).apply {
        text = value
        textSize = 17f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    /**
     * Full width and wrapped height, with the top margin given in dp.
     */
    private fun top(value: Int) =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    /**
     * The product is truncated, e.g. 20 dp at density 2.625 gives 52.5 and becomes 52 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
