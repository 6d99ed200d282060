/*
 * Shows one large race button whose behaviour follows `RunnerRaceActionState`. In READY it is a
 * press-and-hold start with a filling bar. In ACTIVE it is a press-and-hold finish with a
 * per-second countdown. In COMPLETED it is a two-tap new-race confirmation, and in BUSY or
 * UNAVAILABLE it is disabled or hidden. `bind` stores the callbacks and installs the listeners for
 * the state. Touch events drive `RunnerStartHold` and `RunnerFinishHold`, and main-looper ticks
 * poll them by generation so ticks from an abandoned hold stop. Before a callback runs, the view
 * sets its own state to BUSY, which keeps a further gesture from firing again until the caller
 * rebinds.
 */
package com.privitec.racevibe.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

internal class RunnerRaceActionView(context: Context) : LinearLayout(context) {
    /**
     * Every tick and confirmation timeout is posted here; `onDetachedFromWindow` clears all of
     * them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hold = RunnerFinishHold()
    /**
     * The start hold measures elapsed time on `elapsedRealtime`, so wall-clock changes do not
     * affect it.
     */
    private val startHold = RunnerStartHold(SystemClock::elapsedRealtime)
    private val status = TextView(context)
    private val instruction = TextView(context)
    private val countdown = TextView(context)
    private val countdownTrail = TextView(context)
    private val countdownCluster = LinearLayout(context)
    private val countdownDivider = View(context)
    private val action = Button(context)
    private val blockedReason = TextView(context)
    /**
     * Set by `bind`, but also switched to BUSY internally the moment a hold or confirmation fires
     * its callback.
     */
    private var state = RunnerRaceActionState.UNAVAILABLE
    private var startAction: (() -> Unit)? = null
    private var finishAction: (() -> Unit)? = null
    private var newRaceAction: (() -> Unit)? = null
    /**
     * Wall-clock start of the current finish hold, used only to report durations to
     * `RunnerRaceDiagnostics`; null when no finish hold is being timed.
     */
    private var holdStartedAtMs: Long? = null
    /**
     * Generation returned by the last `startHold.begin`, kept so a same-state rebind can redraw
     * the running start hold's progress.
     */
    private var startHoldGeneration = 0L
    /**
     * Which state the pending two-tap confirmation belongs to; null when no prompt is showing.
     */
    private var confirmationState: RunnerRaceActionState? = null
    private var confirmationDeadlineMs = 0L
    /**
     * Bumped on every new prompt and every cancel, so a timeout posted for an older prompt finds a
     * mismatch and does nothing.
     */
    private var confirmationGeneration = 0L

    /**
     * Builds the column: status line, instruction, an 84dp frame that layers the countdown cluster
     * and a divider over the button's start edge, then the blocked reason.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        status.textSize = 15f
        status.setTextColor(context.getColor(R.color.rv_muted))
        instruction.setText(R.string.race_finish_hold_instruction)
        instruction.textSize = 16f
        instruction.setTextColor(context.getColor(R.color.rv_ink))
        instruction.gravity = Gravity.CENTER
        instruction.maxLines = 1
        instruction.ellipsize = TextUtils.TruncateAt.END
        // Assertive live region so hold instructions and confirmation prompts are announced as
        // soon as they change.
        instruction.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        instruction.visibility = GONE
        countdown.textSize = 34f
        countdown.typeface = RaceVibeTypography.bold(countdown.resources)
        countdown.setTextColor(context.getColor(R.color.rv_finish))
        countdown.gravity = Gravity.CENTER
        countdown.contentDescription =
            context.getString(R.string.race_finish_countdown_idle)
        countdown.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        countdownTrail.textSize = 10f
        countdownTrail.typeface = RaceVibeTypography.bold(countdownTrail.resources)
        countdownTrail.setTextColor(context.getColor(R.color.rv_action_label))
        countdownTrail.gravity = Gravity.CENTER
        countdownTrail.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        countdownCluster.orientation = VERTICAL
        countdownCluster.gravity = Gravity.CENTER
        countdownCluster.visibility = GONE
        // Not clickable, so touches on the cluster area fall through to the button underneath it
        // in the frame.
        countdownCluster.isClickable = false
        countdownCluster.isFocusable = false
        // The number takes whatever height is left after the fixed 18dp trail row below it.
        countdownCluster.addView(countdown, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        countdownCluster.addView(
            countdownTrail,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(18)),
        )
        countdownDivider.setBackgroundColor(context.getColor(R.color.rv_action_label))
        countdownDivider.alpha = .24f
        countdownDivider.visibility = GONE
        countdownDivider.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        action.minHeight = dp(84)
        // Removing the state-list animator and elevation keeps the custom backgrounds flat without
        // a press shadow.
        action.stateListAnimator = null
        action.elevation = 0f
        action.textSize = 24f
        action.typeface = RaceVibeTypography.bold(action.resources)
        action.setTextColor(context.getColor(R.color.rv_action_label))
        action.isAllCaps = false
        blockedReason.textSize = 14f
        blockedReason.gravity = Gravity.CENTER
        blockedReason.typeface = RaceVibeTypography.bold(blockedReason.resources)
        blockedReason.setTextColor(context.getColor(R.color.rv_danger))
        blockedReason.visibility = GONE
        val actionFrame = FrameLayout(context)
        actionFrame.addView(action, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(84)))
        // Added after the button, so the cluster draws on top of it at the start edge.
        actionFrame.addView(
            countdownCluster,
            FrameLayout.LayoutParams(
                dp(68),
                dp(68),
                Gravity.START or Gravity.CENTER_VERTICAL,
            ),
        )
        actionFrame.addView(
            countdownDivider,
            FrameLayout.LayoutParams(
                dp(1),
                dp(50),
                Gravity.START or Gravity.CENTER_VERTICAL,
            ).apply { marginStart = dp(68) },
        )
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(instruction, margins(dp(4)))
        addView(actionFrame, margins(dp(4)).apply { height = dp(84) })
        addView(blockedReason, margins(dp(8)))
    }

    /**
     * Rebinds the view to a state. A running hold survives only when the state is unchanged; any
     * pending confirmation is always dropped. Enabled flag, text colour and countdown visibility
     * are reset before the per-state branch.
     */
    fun bind(
        state: RunnerRaceActionState,
        statusText: String,
        onStart: () -> Unit,
        onFinish: () -> Unit,
        onNewRace: () -> Unit = {},
        blockedReasonText: String? = null,
    ) {
        val stateChanged = this.state != state
        // A rebind with the same state keeps a running hold alive.
        if (stateChanged || !holdInProgress()) {
            cancelHold(if (stateChanged) "STATE_CHANGED" else "REBIND")
        }
        cancelConfirmation()
        this.state = state
        startAction = onStart
        finishAction = onFinish
        newRaceAction = onNewRace
        status.text = statusText
        status.visibility = if (statusText.isBlank()) GONE else VISIBLE
        blockedReason.text = blockedReasonText ?: ""
        blockedReason.visibility = if (
            state == RunnerRaceActionState.UNAVAILABLE && blockedReasonText != null
        ) VISIBLE else GONE
        action.isEnabled = true
        action.setTextColor(context.getColor(R.color.rv_action_label))
        // BUSY and COMPLETED turn the instruction on in their own branches; only UNAVAILABLE
        // leaves it hidden.
        instruction.visibility = if (state in setOf(RunnerRaceActionState.READY, RunnerRaceActionState.ACTIVE)) VISIBLE else GONE
        hideCountdown()
        when (state) {
            RunnerRaceActionState.READY -> {
                instruction.setText(R.string.race_start_hold_instruction)
                action.visibility = VISIBLE
                action.isEnabled = true
                action.contentDescription =
                    context.getString(R.string.race_start_accessibility)
                // A start hold survived this rebind, so its holding label and progress are
                // redrawn. `renderStartPressed` builds a fresh face whose bar starts at level 0.
                if (startHold.inProgress) {
                    action.setText(R.string.race_start_holding)
                    renderStartPressed(true)
                    renderStartProgress(startHoldGeneration)
                } else {
                    action.text = RaceGlyph.prefixing(context.getString(R.string.race_start))
                    renderStartPressed(false)
                }
                // The touch listener consumes down, move, up and cancel, so a finger tap never
                // reaches this. It runs on `performClick`, for example from an accessibility
                // action.
                action.setOnClickListener {
                    confirmForAccessibility(RunnerRaceActionState.READY, startAction)
                }
                installStartTouch()
            }
            RunnerRaceActionState.ACTIVE -> {
                instruction.setText(R.string.race_finish_hold_instruction)
                action.visibility = VISIBLE
                action.isEnabled = true
                action.setText(R.string.race_finish)
                action.contentDescription =
                    context.getString(R.string.race_finish_accessibility)
                action.background = rounded(context.getColor(R.color.rv_finish))
                action.setOnClickListener {
                    confirmForAccessibility(RunnerRaceActionState.ACTIVE, finishAction)
                }
                installFinishTouch()
            }
            RunnerRaceActionState.BUSY -> {
                instruction.visibility = VISIBLE
                instruction.setText(R.string.race_finish_pending_action)
                action.visibility = VISIBLE
                action.isEnabled = false
                action.setText(R.string.race_finish)
                action.setTextColor(context.getColor(R.color.rv_disabled_ink))
                action.background = disabledFace()
                // BUSY drops both listeners, so the disabled button cannot start a hold or a
                // confirmation.
                action.setOnClickListener(null)
                action.setOnTouchListener(null)
            }
            RunnerRaceActionState.COMPLETED -> {
                instruction.visibility = VISIBLE
                instruction.setText(R.string.race_completed_instruction)
                action.visibility = VISIBLE
                action.isEnabled = true
                action.setText(R.string.race_prepare_new)
                action.contentDescription =
                    context.getString(R.string.race_prepare_new)
                action.background = rounded(context.getColor(R.color.rv_lime))
                // With no touch listener, an ordinary tap reaches the click listener, and the new
                // race still needs a second tap within the window.
                action.setOnTouchListener(null)
                action.setOnClickListener {
                    confirmAction(
                        RunnerRaceActionState.COMPLETED,
                        R.string.race_prepare_new_confirm,
                        newRaceAction,
                    )
                }
            }
            RunnerRaceActionState.UNAVAILABLE -> {
                action.setOnClickListener(null)
                action.setOnTouchListener(null)
                // Without a reason the button is hidden. With one, a disabled start face is shown
                // and the reason is folded into its content description.
                if (blockedReasonText == null) {
                    action.visibility = GONE
                } else {
                    action.visibility = VISIBLE
                    action.isEnabled = false
                    action.text = RaceGlyph.prefixing(context.getString(R.string.race_start))
                    action.setTextColor(context.getColor(R.color.rv_disabled_ink))
                    action.background = disabledFace()
                    action.contentDescription = context.getString(
                        R.string.race_start_disabled_accessibility,
                        blockedReasonText,
                    )
                }
            }
        }
        // A finish hold kept alive by a same-state rebind had its countdown hidden above, so it is
        // shown again.
        hold.remainingSeconds?.let { renderCountdown() }
    }

    /**
     * True while either hold is running; `bind` uses this to decide whether a same-state rebind
     * may keep it.
     */
    private fun holdInProgress(): Boolean = hold.remainingSeconds != null || startHold.inProgress

    private fun disabledFace(): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(24).toFloat()
        setColor(context.getColor(R.color.rv_disabled_face))
    }

    /**
     * Public reset that stops both holds and any confirmation, and clears a pressed look left by
     * an interrupted gesture.
     */
    fun cancelActiveInteraction() {
        cancelHold()
        cancelConfirmation()
        action.isPressed = false
    }

    /**
     * Drives the start hold from raw touches. Down begins a hold and its 50ms tick chain; a
     * release before completion, a cancel, or dragging past the tolerance margin cancels it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installStartTouch() {
        action.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false here lets the event go unhandled once the view has left
                    // READY, for example while BUSY after a start.
                    if (state != RunnerRaceActionState.READY) return@setOnTouchListener false
                    // Each hold gets a new generation; ticks carry it, and once `sample` yields
                    // null for it the chain stops without rescheduling.
                    val generation = startHold.begin()
                    startHoldGeneration = generation
                    action.setText(R.string.race_start_holding)
                    renderStartPressed(true)
                    renderStartProgress(generation)
                    scheduleStartTick(generation)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Unlike the finish hold, a small drift past the edge is allowed, with the
                    // tolerance converted from dp to pixels.
                    if (!view.insideWithTolerance(event, dp(RunnerStartHold.CancelToleranceDp))) cancelStartHold()
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // After completion the state is BUSY, so lifting the finger leaves the
                    // starting label untouched.
                    if (state == RunnerRaceActionState.READY) cancelStartHold()
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    cancelStartHold()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Polls the start hold every 50ms. On completion it switches to BUSY, drops the touch listener
     * and invokes the start callback exactly once for that chain; otherwise it redraws and
     * reschedules.
     */
    private fun scheduleStartTick(generation: Long) {
        handler.postDelayed({
            val snapshot = startHold.sample(generation) ?: return@postDelayed
            if (snapshot.completed) {
                hideCountdown()
                state = RunnerRaceActionState.BUSY
                action.isEnabled = false
                action.setText(R.string.race_starting)
                action.setOnTouchListener(null)
                startAction?.invoke()
            } else {
                renderStartProgress(generation)
                scheduleStartTick(generation)
            }
        }, 50L)
    }

    /**
     * Maps progress to the clip level (0 to 10,000): a progress of 0.4 gives level 4000, revealing
     * the left 40% of the bar. The small elapsed-seconds label uses the cluster area without the
     * trail.
     */
    private fun renderStartProgress(generation: Long) {
        val snapshot = startHold.sample(generation) ?: return
        startProgress?.level = (snapshot.progress * 10_000).toInt()
        countdown.textSize = 16f
        countdown.setTextColor(context.getColor(R.color.rv_progress_text))
        countdown.text = context.getString(
            R.string.race_start_countdown,
            snapshot.elapsedSeconds,
        )
        countdown.contentDescription = countdown.text
        countdownTrail.visibility = GONE
        countdownCluster.visibility = VISIBLE
        countdownDivider.visibility = VISIBLE
    }

    /**
     * Drives the finish hold. The finger must stay strictly inside the button until the confirming
     * tick; any move outside, release or cancel abandons the hold.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installFinishTouch() {
        action.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    if (state != RunnerRaceActionState.ACTIVE) return@setOnTouchListener false
                    // Down is consumed even when `begin` does not report STARTED, so no new timer
                    // or tick chain is created then.
                    if (hold.begin() == FinishHoldOutcome.STARTED) {
                        holdStartedAtMs = System.currentTimeMillis()
                        RunnerRaceDiagnostics.hold("FINISH", "BEGIN", 0)
                        renderCountdown()
                        scheduleTick(hold.generation)
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!view.inside(event)) cancelHold("MOVED_OUTSIDE")
                    true
                }
                MotionEvent.ACTION_UP -> {
                    cancelHold("FINGER_UP")
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    cancelHold("TOUCH_CANCELLED")
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Ticks once per second. COUNTED_DOWN redraws and reschedules; CONFIRMED logs the duration,
     * switches to BUSY and invokes the finish callback. Any other outcome ends the chain silently.
     */
    private fun scheduleTick(generation: Long) {
        handler.postDelayed({
            when (hold.tick(generation)) {
                FinishHoldOutcome.COUNTED_DOWN -> {
                    renderCountdown()
                    scheduleTick(generation)
                }
                FinishHoldOutcome.CONFIRMED -> {
                    val elapsed =
                        holdStartedAtMs?.let { System.currentTimeMillis() - it } ?: -1L
                    RunnerRaceDiagnostics.hold("FINISH", "COMPLETE", elapsed)
                    holdStartedAtMs = null
                    hideCountdown()
                    state = RunnerRaceActionState.BUSY
                    action.isEnabled = false
                    finishAction?.invoke()
                }
                else -> Unit
            }
        }, 1000L)
    }

    /**
     * Big number plus a trail of the lower numbers: 3 remaining shows "2 · 1", while 1 remaining
     * gives an empty range and an invisible trail. INVISIBLE keeps the trail's 18dp row, so the
     * number does not shift.
     */
    private fun renderCountdown() {
        val seconds = hold.remainingSeconds ?: return
        countdown.textSize = 34f
        countdown.setTextColor(context.getColor(R.color.rv_action_label))
        countdown.text =
            context.getString(R.string.race_finish_countdown, seconds)
        countdown.contentDescription =
            context.getString(R.string.race_finish_countdown_accessibility, seconds)
        countdownTrail.text = (seconds - 1 downTo 1).joinToString(" · ")
        countdownTrail.visibility = if (seconds > 1) VISIBLE else INVISIBLE
        countdownCluster.visibility = VISIBLE
        countdownDivider.visibility = VISIBLE
    }

    /**
     * Stops both holds together. A diagnostic line with the reason suffix is logged only if a
     * finish hold was being timed.
     */
    private fun cancelHold(reason: String = "OTHER") {
        holdStartedAtMs?.let {
            RunnerRaceDiagnostics.hold("FINISH", "CANCEL_$reason", System.currentTimeMillis() - it)
        }
        holdStartedAtMs = null
        hold.cancel()
        cancelStartHold()
        hideCountdown()
    }

    /**
     * Empties the progress bar and, in READY only, restores the start label and idle face. In
     * other states the button text belongs to that state.
     */
    private fun cancelStartHold() {
        startHold.cancel()
        startProgress?.level = 0
        if (state == RunnerRaceActionState.READY) {
            action.text = RaceGlyph.prefixing(context.getString(R.string.race_start))
            renderStartPressed(false)
        }
        hideCountdown()
    }

    private fun hideCountdown() {
        countdownCluster.visibility = GONE
        countdownDivider.visibility = GONE
        countdownTrail.visibility = GONE
    }

    /**
     * READY gets the start prompt; every other state passed in gets the finish prompt.
     */
    private fun confirmForAccessibility(
        expectedState: RunnerRaceActionState,
        callback: (() -> Unit)?,
    ) {
        confirmAction(
            expectedState,
            if (expectedState == RunnerRaceActionState.READY) {
                R.string.race_start_accessibility_confirm
            } else {
                R.string.race_finish_accessibility_confirm
            },
            callback,
        )
    }

    // The first tap shows the prompt; a second tap within the window runs the callback.
    private fun confirmAction(
        expectedState: RunnerRaceActionState,
        prompt: Int,
        callback: (() -> Unit)?,
    ) {
        // Ignores taps once the state has moved on, or when no callback is bound.
        if (state != expectedState || callback == null) return
        val now = SystemClock.elapsedRealtime()
        if (confirmationState == expectedState && now <= confirmationDeadlineMs) {
            // Cancelled while the state is still the expected one, so the default instruction is
            // restored before BUSY takes over.
            cancelConfirmation()
            state = RunnerRaceActionState.BUSY
            action.isEnabled = false
            callback()
            return
        }
        confirmationState = expectedState
        confirmationDeadlineMs = now + ConfirmationWindowMs
        val generation = ++confirmationGeneration
        instruction.visibility = VISIBLE
        instruction.setText(prompt)
        action.contentDescription = context.getString(prompt)
        handler.postDelayed({
            // Only clears the prompt if no newer prompt or cancel has bumped the generation and
            // the state is still the same.
            if (generation == confirmationGeneration && state == expectedState) {
                cancelConfirmation()
            }
        }, ConfirmationWindowMs)
    }

    /**
     * Invalidates any pending timeout and restores the state's default instruction and
     * description; BUSY and UNAVAILABLE keep whatever description they have.
     */
    private fun cancelConfirmation() {
        confirmationGeneration++
        confirmationState = null
        confirmationDeadlineMs = 0
        when (state) {
            RunnerRaceActionState.READY -> instruction.setText(R.string.race_start_hold_instruction)
            RunnerRaceActionState.ACTIVE -> instruction.setText(R.string.race_finish_hold_instruction)
            RunnerRaceActionState.COMPLETED -> instruction.setText(R.string.race_completed_instruction)
            RunnerRaceActionState.BUSY, RunnerRaceActionState.UNAVAILABLE -> Unit
        }
        action.contentDescription = when (state) {
            RunnerRaceActionState.READY -> context.getString(R.string.race_start_accessibility)
            RunnerRaceActionState.ACTIVE -> context.getString(R.string.race_finish_accessibility)
            RunnerRaceActionState.COMPLETED -> context.getString(R.string.race_prepare_new)
            RunnerRaceActionState.BUSY, RunnerRaceActionState.UNAVAILABLE -> action.contentDescription
        }
    }

    /**
     * Cancels first, since that updates views and the holds, then removes every pending tick and
     * timeout so none runs after detach.
     */
    override fun onDetachedFromWindow() {
        cancelActiveInteraction()
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * View-local bounds with the right and bottom edges exclusive.
     */
    private fun View.inside(event: MotionEvent): Boolean =
        event.x >= 0f && event.y >= 0f && event.x < width && event.y < height

    /**
     * Same check with every side widened by `tolerance` pixels.
     */
    private fun View.insideWithTolerance(event: MotionEvent, tolerance: Int): Boolean =
        event.x >= -tolerance.toFloat() && event.y >= -tolerance.toFloat() &&
            event.x < width + tolerance && event.y < height + tolerance

    /**
     * Clip layer of the most recent start face. It is replaced on each `startFace` call, so
     * progress writes always reach the drawable currently on the button.
     */
    private var startProgress: ClipDrawable? = null

    /**
     * Layers a rounded base, whose colour depends on pressed, with a clipped lime bar inset 12dp
     * at the sides and bottom and 64dp at the top. On the 84dp button that bar is 8dp tall.
     */
    private fun startFace(pressed: Boolean): LayerDrawable {
        val background = rounded(
            context.getColor(
                if (pressed) R.color.rv_navigation_selection else R.color.rv_lime,
            ),
        )
        startProgress = ClipDrawable(
            rounded(context.getColor(R.color.rv_lime)),
            Gravity.START,
            ClipDrawable.HORIZONTAL,
        ).apply { level = 0 }
        return LayerDrawable(arrayOf(background, startProgress)).apply {
            setLayerInset(1, dp(12), dp(64), dp(12), dp(12))
        }
    }

    /**
     * Swaps the whole face and matches the label colour to it, which also resets the progress bar
     * to empty.
     */
    private fun renderStartPressed(pressed: Boolean) {
        action.background = startFace(pressed)
        action.setTextColor(
            context.getColor(
                if (pressed) {
                    R.color.rv_navigation_content
                } else {
                    R.color.rv_action_label
                },
            ),
        )
    }

    /**
     * Rounded 24dp rectangle; a new drawable is built on every call.
     */
    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(24).toFloat()
    }

    /**
     * Full-width, wrap-height column params with a top gap in pixels.
     */
    private fun margins(top: Int = 0) =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = top }

    /**
     * Truncates toward zero: 84dp at density 2.625 is 220.5 and becomes 220 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        // Serves both as the second-tap deadline and as the delay of the prompt's clearing
        // timeout.
        const val ConfirmationWindowMs = 5_000L
    }
}
