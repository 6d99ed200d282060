/*
 * Builds a close row above a scrolling form and keeps every widget consistent through one update
 * method. Update runs again on each field edit, checkbox change, fold toggle, bind call and
 * publicProgress assignment. State comes from two sources: bind sets the RunnerVerificationState,
 * and publicProgress holds the consent load result, which the switch can also rewrite. The inputs
 * work only in the Input state. Submit also needs RunnerVerificationPolicy.canSubmit to accept the
 * current texts and checkbox.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * The runner verification form of RunnerVerificationDialog: bib, the last four digits of the
 * entry's phone, the participation consent and the public-progress choice. The host drives it with
 * bind and publicProgress; onSubmit receives the raw bib, the raw last four and the consent.
 */
class RunnerVerificationView(
    context: Context,
    eventName: String,
    private val onSubmit: (String, String, Boolean) -> Unit,
    private val onClose: () -> Unit,
) : LinearLayout(context) {
    /** Read by the host as verify(..., publicProgressVisibility = publicProgress.wireValue). */
    var publicProgress: RunnerPublicProgressConsent = RunnerPublicProgressConsent.Loading
        set(value) {
            // Every assignment renders again, including one made by the switch's own listener.
            field = value
            update()
        }

    /**
     * The form starts as Checking, so it opens with its inputs disabled and the checking status
     * shown until bind supplies another state.
     */
    private var state: RunnerVerificationState = RunnerVerificationState.Checking
    private var consentExpanded = false
    private val bib = field(R.string.runner_verification_bib_hint, InputType.TYPE_CLASS_TEXT)
    private val last4 = field(R.string.runner_verification_last4_hint, InputType.TYPE_CLASS_NUMBER).apply {
        // LengthFilter keeps at most four characters and cuts off any longer input.
        filters = arrayOf(InputFilter.LengthFilter(4))
    }
    private val consent = CheckBox(context).apply {
        setText(R.string.runner_verification_consent_toggle)
        // Each check change runs update again, so the enabled state of submit follows the consent.
        setOnCheckedChangeListener { _, _ -> update() }
    }
    private val moreToggle = text(context.getString(R.string.runner_consent_more), 14f, true, R.color.rv_progress_text)
    /**
     * Holds every consent row except the last. Update shows it only while consentExpanded is true.
     */
    private val collapsibleRows = LinearLayout(context).apply { orientation = VERTICAL }
    private val progressSwitch = Switch(context).apply {
        setText(R.string.runner_public_progress_switch)
        contentDescription = context.getString(R.string.runner_public_progress_accessibility)
        // The listener stores a value only when the user's choice differs from a loaded Ready
        // value. Example: Ready(visible=false) and the user turns the switch on, so visible ==
        // !true holds and Ready(true) is stored. While Loading or Unavailable, the cast gives null
        // and the change is dropped.
        setOnCheckedChangeListener { _, checked ->
            if ((publicProgress as? RunnerPublicProgressConsent.Ready)?.visible == !checked) {
                publicProgress = RunnerPublicProgressConsent.Ready(checked)
            }
        }
    }
    /**
     * Under the switch this shows the unavailable notice or the on/off wording. It stays empty
     * while loading.
     */
    private val progressState = text("", 13f, false, R.color.rv_muted)
    private val status = text("", 14f, true, R.color.rv_ink)
    private val submit = Button(context).apply {
        isAllCaps = false
        textSize = 16f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_action_label))
        minimumHeight = dp(52)
        stateListAnimator = null
        background = rounded(R.color.rv_lime)
        // The fields are read at click time and passed untrimmed.
        setOnClickListener { onSubmit(bib.text.toString(), last4.text.toString(), consent.isChecked) }
    }

    init {
        orientation = VERTICAL
        // A text at least 48dp tall, aligned to the end edge, that calls onClose. It sits outside
        // the ScrollView, so it stays visible while the form scrolls.
        addView(text(context.getString(R.string.runner_verification_close), 15f, true, R.color.rv_muted).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            minHeight = dp(48)
            setPadding(dp(20), 0, dp(20), 0)
            setOnClickListener { onClose() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(32))
            addView(text(context.getString(R.string.runner_verification_title), 22f, true, R.color.rv_ink))
            addView(text(eventName, 15f, false, R.color.rv_muted), top(4))
            addView(text(context.getString(R.string.runner_verification_explain_method), 14f, false, R.color.rv_muted), top(12))
            addView(text(context.getString(R.string.runner_verification_bib_label), 14f, true, R.color.rv_ink), top(18))
            addView(bib, top(6))
            addView(text(context.getString(R.string.runner_verification_last4_label), 14f, true, R.color.rv_ink), top(14))
            addView(last4, top(6))
            addView(text(context.getString(R.string.runner_consent_summary), 14f, false, R.color.rv_ink), top(20))
            addView(moreToggle.apply {
                minHeight = dp(48)
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    consentExpanded = !consentExpanded
                    update()
                }
            }, top(4))
            // The refusal row stays visible; the other five fold under the toggle.
            val rows = RunnerVerificationConsentCopy.rows(context)
            // rows must hold at least one entry, because rows.last() below needs it.
            rows.dropLast(1).forEach { collapsibleRows.addView(consentRow(it), top(6)) }
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                // The wrapper carries the combined accessibility text for the whole consent block.
                contentDescription = RunnerVerificationConsentCopy.accessibilityText(context)
                addView(collapsibleRows)
                addView(consentRow(rows.last()), top(6))
            })
            addView(consent, top(10))
            addView(text(context.getString(R.string.runner_public_progress_label), 16f, true, R.color.rv_ink), top(22))
            addView(text(RunnerPublicProgressNotice.summary(context), 14f, false, R.color.rv_ink), top(6))
            addView(text(RunnerPublicProgressNotice.detail(context), 13f, false, R.color.rv_muted), top(6))
            addView(progressSwitch, top(8))
            addView(progressState, top(2))
            addView(text(context.getString(R.string.runner_public_progress_footnote), 13f, false, R.color.rv_muted), top(6))
            addView(status, top(18))
            addView(submit, top(12))
        }
        // Zero height with weight 1 gives the scroll area all the height left below the close row.
        addView(ScrollView(context).apply { addView(column) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Any edit to bib or last4 runs update again, which checks canSubmit anew.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = update()
        }
        bib.addTextChangedListener(watcher)
        last4.addTextChangedListener(watcher)
        // This first render makes the flags, status and switch match Checking and Loading before
        // any bind.
        update()
    }

    /**
     * The host's entry point for state changes: it replaces the state and renders again.
     */
    fun bind(state: RunnerVerificationState) {
        this.state = state
        update()
    }

    /**
     * Derives every widget's content from state, publicProgress, consentExpanded and the field
     * texts. It only assigns values, so a second call in a row changes nothing more.
     */
    private fun update() {
        val input = state is RunnerVerificationState.Input
        // The inputs are locked in every state except Input, for example during Checking and
        // Submitting.
        listOf<View>(bib, last4, consent).forEach { it.isEnabled = input }
        // Checking shows the checking text and Input shows its message or nothing. Any other state
        // clears the status.
        status.text = when (val current = state) {
            RunnerVerificationState.Checking -> context.getString(R.string.runner_verification_checking)
            is RunnerVerificationState.Input -> current.message.orEmpty()
            else -> ""
        }
        status.visibility = if (status.text.isEmpty()) View.GONE else View.VISIBLE
        // Only the Submitting state, matched by equality, swaps in the submitting label.
        submit.setText(
            if (state == RunnerVerificationState.Submitting) R.string.runner_verification_submitting
            else R.string.runner_verification_submit,
        )
        // The button is on only in Input and only when canSubmit accepts the current bib, last
        // four and checkbox. A disabled button is drawn at half opacity.
        submit.isEnabled = input &&
            RunnerVerificationPolicy.canSubmit(bib.text.toString(), last4.text.toString(), consent.isChecked)
        submit.alpha = if (submit.isEnabled) 1f else 0.5f
        collapsibleRows.visibility = if (consentExpanded) View.VISIBLE else View.GONE
        // The arrow suffix and the spoken expanded or collapsed word both follow consentExpanded.
        moreToggle.text = context.getString(R.string.runner_consent_more) + if (consentExpanded) " ⌃" else " ⌄"
        moreToggle.contentDescription = context.getString(R.string.runner_consent_more) + ", " + context.getString(
            if (consentExpanded) R.string.runner_consent_more_expanded else R.string.runner_consent_more_collapsed,
        )
        val ready = publicProgress as? RunnerPublicProgressConsent.Ready
        // The switch is hidden only when Unavailable. While Loading it stays visible but disabled,
        // because ready is null.
        progressSwitch.visibility = if (publicProgress == RunnerPublicProgressConsent.Unavailable) View.GONE else View.VISIBLE
        // It is also disabled during Submitting.
        progressSwitch.isEnabled = ready != null && state !is RunnerVerificationState.Submitting
        // Changes the switch only when it differs. This fires the switch listener, which sees an
        // equal value and stores nothing, so there is no loop.
        if (ready != null && progressSwitch.isChecked != ready.visible) progressSwitch.isChecked = ready.visible
        progressState.text = when {
            publicProgress == RunnerPublicProgressConsent.Unavailable -> context.getString(R.string.runner_public_progress_unavailable)
            ready == null -> ""
            else -> context.getString(if (ready.visible) R.string.runner_public_progress_on else R.string.runner_public_progress_off)
        }
    }

    private fun consentRow(row: RunnerVerificationConsentCopy.Row) = LinearLayout(context).apply {
        orientation = VERTICAL
        addView(text(row.label, 13f, true, R.color.rv_ink))
        addView(text(row.text, 13f, false, R.color.rv_muted), top(2))
    }

    /**
     * Builds a single-line field whose hint doubles as its spoken description, at least 54dp tall,
     * with a rounded, outlined surface.
     */
    private fun field(hint: Int, type: Int) = EditText(context).apply {
        setHint(hint)
        contentDescription = context.getString(hint)
        isSingleLine = true
        inputType = type
        // Entry details are not kept in the saved view state.
        isSaveEnabled = false
        minimumHeight = dp(54)
        setPadding(dp(16), 0, dp(16), 0)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            setStroke(dp(1), context.getColor(R.color.rv_divider))
            cornerRadius = dp(16).toFloat()
        }
    }

    /**
     * When bold is false, the TextView keeps its default face; the regular Pretendard face is not
     * applied.
     */
    private fun text(value: String, size: Float, bold: Boolean, color: Int) = TextView(context).apply {
        text = value
        textSize = size
        if (bold) typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(color))
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(context.getColor(color))
        cornerRadius = dp(22).toFloat()
    }

    /**
     * Layout params for the column's children: full width, content height, and a top margin given
     * in dp.
     */
    private fun top(value: Int) = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(value)
    }

    /**
     * Example: 52 at density 3.0 gives 156 px; fractions are truncated.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
