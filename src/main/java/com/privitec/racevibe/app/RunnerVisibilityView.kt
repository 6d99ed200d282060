/*
 * Builds a vertical section that lets a runner turn visibility on or off, and rebuilds all of its
 * child views from scratch on every bind call. The caller supplies a receipt, loading and busy
 * flags and callbacks; the view gets a state from the receipt through RunnerVisibilityPolicy and
 * picks the layout for loading, unknown, visible, hidden or unprompted. Two local flags, the
 * details toggle and the withdrawal confirmation, survive between binds and are applied by
 * replaying the stored bind closure. Small factory helpers create the styled text views, buttons
 * and margin params, all sized in dp converted with the display density.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

internal class RunnerVisibilityView(context: Context) : LinearLayout(context) {
    /**
     * Whether the details list is shown; it is kept across bind calls and flipped only by the
     * detail toggle.
     */
    private var expanded = false
    /**
     * Set when the runner taps turn off while visible, so the next render shows a confirmation
     * step instead of calling onChoose at once; it is cleared on confirm or cancel.
     */
    private var confirmingWithdrawal = false

    // Replays the latest bind call so local UI state changes can re-render the section.
    private var rebind: (() -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    /**
     * Clears and rebuilds the whole section. While loading it returns after the heading and
     * optional scope label; a null receipt shows an unknown state with a retry action; otherwise
     * the layout follows the state. busy only disables the actions and never hides them. Example:
     * a visible receipt with confirmingWithdrawal false gives the state line, the toggle, the
     * separate note, the withdrawal effect text and a right-aligned turn-off button.
     */
    fun bind(
        receipt: RunnerVisibilityReceipt?,
        loading: Boolean,
        busy: Boolean,
        failureText: String?,
        onChoose: (Boolean) -> Unit,
        onRetry: () -> Unit,
        scopeLabel: String? = null,
    ) {
        // Capturing the arguments lets the toggle and withdrawal handlers re-render with the same
        // data without the caller binding again.
        rebind = { bind(receipt, loading, busy, failureText, onChoose, onRetry, scopeLabel) }
        // Needed because every bind adds views; without clearing, each rebind would append a
        // second copy of the section.
        removeAllViews()
        addView(heading(context.getString(R.string.runner_visibility_section)))
        scopeLabel?.let { addView(muted(it), top(4)) }
        if (loading) {
            addView(muted(context.getString(R.string.runner_visibility_loading)), top(8))
            return
        }
        if (receipt == null) {
            addView(bold(context.getString(R.string.runner_visibility_unknown_label)), top(8))
            failureText?.let { addView(muted(it), top(4)) }
            // Retry is disabled while busy: it is drawn at half alpha and gets no click listener.
            addView(action(context.getString(R.string.runner_visibility_retry), !busy) { onRetry() }, top(10))
            return
        }

        val state = RunnerVisibilityPolicy.state(receipt)
        addView(bold(stateText(state)), top(8))
        failureText?.let { addView(muted(it), top(4)) }
        // The introduction and choice labels appear only while no choice has been recorded.
        if (state == RunnerVisibilityState.UNPROMPTED) {
            addView(bold(context.getString(R.string.runner_visibility_title)), top(10))
            addView(muted(context.getString(R.string.runner_visibility_choice_label)), top(4))
            addView(muted(context.getString(R.string.runner_visibility_introduction)), top(6))
        }
        addView(detailToggle(), top(8))
        if (expanded) addView(details(), top(6))
        addView(muted(context.getString(R.string.runner_visibility_separate_note)), top(10))

        when (state) {
            RunnerVisibilityState.VISIBLE -> {
                // Confirm path: the turn-off action resets the flag before calling
                // onChoose(false), so a later bind with the same state starts from the unconfirmed
                // layout.
                if (confirmingWithdrawal) {
                    addView(bold(context.getString(R.string.runner_visibility_withdrawal_title)), top(10))
                    addView(muted(context.getString(R.string.runner_visibility_withdrawal_effect_full)), top(6))
                    addView(
                        withAccessibility(
                            action(context.getString(R.string.runner_visibility_turn_off_confirm), !busy) {
                                confirmingWithdrawal = false
                                onChoose(false)
                            },
                            context.getString(R.string.runner_visibility_no_accessibility),
                        ),
                        top(10),
                    )
                    addView(
                        ghost(context.getString(R.string.runner_visibility_cancel)) {
                            confirmingWithdrawal = false
                            // Cancel never calls onChoose; it only re-renders locally, and since
                            // ghost takes no enabled flag it stays clickable while busy.
                            rebind?.invoke()
                        },
                        top(6),
                    )
                } else {
                    addView(muted(context.getString(R.string.runner_visibility_withdrawal_effect)), top(8))
                    addView(
                        trailing(
                            withAccessibility(
                                compactAction(
                                    context.getString(R.string.runner_visibility_turn_off),
                                    !busy,
                                    R.color.rv_cheer,
                                    R.color.rv_cheer_text,
                                ) {
                                    // The first tap only switches to the confirmation layout; no
                                    // choice is sent yet.
                                    confirmingWithdrawal = true
                                    rebind?.invoke()
                                },
                                context.getString(R.string.runner_visibility_no_accessibility),
                            ),
                        ),
                        top(10),
                    )
                }
            }

            // Hidden shows only the turn-on action; unprompted also adds a turn-off action that
            // sends false directly, without the confirmation step used in the visible state.
            RunnerVisibilityState.HIDDEN, RunnerVisibilityState.UNPROMPTED -> {
                addView(
                    withAccessibility(
                        action(context.getString(R.string.runner_visibility_turn_on), !busy) { onChoose(true) },
                        context.getString(R.string.runner_visibility_yes_accessibility),
                    ),
                    top(10),
                )
                if (state == RunnerVisibilityState.UNPROMPTED) {
                    addView(
                        withAccessibility(
                            action(context.getString(R.string.runner_visibility_turn_off), !busy) { onChoose(false) },
                            context.getString(R.string.runner_visibility_no_accessibility),
                        ),
                        top(6),
                    )
                    addView(muted(context.getString(R.string.runner_visibility_choice_hint)), top(6))
                }
            }
        }
    }

    /**
     * Maps each state to its label; the hidden state uses a detail string resource.
     */
    private fun stateText(state: RunnerVisibilityState): String = context.getString(
        when (state) {
            RunnerVisibilityState.VISIBLE -> R.string.runner_visibility_state_visible
            RunnerVisibilityState.HIDDEN -> R.string.runner_visibility_detail_hidden
            RunnerVisibilityState.UNPROMPTED -> R.string.runner_visibility_state_unprompted
        },
    )

    private fun detailToggle(): TextView = TextView(context).apply {
        val label = context.getString(R.string.runner_consent_more)
        // The arrow shows whether the details are open; the content description below says the
        // same in words for screen readers.
        text = label + if (expanded) " ⌃" else " ⌄"
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_progress_text))
        minimumHeight = dp(48)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        contentDescription = label + ", " + context.getString(
            if (expanded) R.string.runner_consent_more_expanded else R.string.runner_consent_more_collapsed,
        )
        // Flips expanded and replays the last bind, which removes this toggle and creates a new
        // one with the other arrow.
        setOnClickListener {
            expanded = !expanded
            rebind?.invoke()
        }
    }

    private fun details(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        listOf(
            R.string.runner_visibility_audience,
            R.string.runner_visibility_discovery,
            R.string.runner_visibility_visible_data,
            R.string.runner_visibility_hidden_data,
            R.string.runner_visibility_purpose,
            R.string.runner_visibility_period,
            R.string.runner_visibility_change_later,
        ).forEachIndexed { index, resourceId ->
            addView(muted(context.getString(resourceId)), if (index == 0) top(0) else top(8))
        }
    }

    private fun withAccessibility(view: View, label: String): View = view.apply {
        contentDescription = label
    }

    private fun heading(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 18f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    private fun bold(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    private fun muted(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 13f
        setTextColor(context.getColor(R.color.rv_muted))
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun ghost(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_muted))
        gravity = Gravity.CENTER
        minHeight = dp(48)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * Outlined button variant with a surface fill and a 1 dp stroke in strokeColor, used
     * right-aligned for the visible state's turn off.
     */
    private fun compactAction(
        label: String,
        enabled: Boolean,
        strokeColor: Int,
        inkColor: Int,
        onClick: () -> Unit,
    ): TextView = TextView(context).apply {
        text = label
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(inkColor))
        gravity = Gravity.CENTER
        minHeight = dp(48)
        setPadding(dp(16), 0, dp(16), 0)
        isClickable = enabled
        isFocusable = true
        alpha = if (enabled) 1f else 0.5f
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(context.getColor(R.color.rv_surface))
            setStroke(dp(1), context.getColor(strokeColor))
        }
        // When disabled the view is dimmed and gets no listener, but it stays focusable.
        if (enabled) setOnClickListener { onClick() }
    }

    /**
     * Wraps a view in a horizontal row with end gravity so it sits at the trailing edge at its own
     * width instead of stretching full width.
     */
    private fun trailing(view: View): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.END
        addView(view, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Filled primary button with the same disabled handling as compactAction.
     */
    private fun action(label: String, enabled: Boolean, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 15f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_action_label))
        gravity = Gravity.CENTER
        minHeight = dp(48)
        isClickable = enabled
        isFocusable = true
        alpha = if (enabled) 1f else 0.5f
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(context.getColor(R.color.rv_lime))
        }
        if (enabled) setOnClickListener { onClick() }
    }

    /**
     * Full-width, wrap-content params whose top margin is given in dp.
     */
    private fun top(value: Int): LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(value) }

    /**
     * Truncates toward zero; for example 3 dp at density 2.625 gives 7.875, stored as 7 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
