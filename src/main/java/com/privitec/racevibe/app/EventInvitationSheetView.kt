/*
 * Collects an invitation code, hands it to a caller-supplied submit callback, and shows whatever
 * EventInvitationState it is given. The owner registers callbacks with setOnSubmit and setOnClose,
 * then calls bind on every state change; init binds Idle first so the button label and enabled
 * flags are always set. While the user types, the field rewrites its own text through
 * EventInvitationCodePolicy. Only Submitting locks the field and button, and a message line
 * appears only for Granted or Error states.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Body of the invitation bottom sheet: the code field, submit, close and the state's message. */
internal class EventInvitationSheetView(context: Context) : LinearLayout(context) {
    /**
     * Both callbacks default to no-ops, so a tap before registration does nothing. The click
     * lambdas read these fields at tap time, so a later setOnSubmit or setOnClose takes effect
     * without rebuilding the buttons.
     */
    private var onSubmit: (String) -> Unit = {}
    private var onClose: () -> Unit = {}

    private val field = EditText(context).apply {
        hint = context.getString(R.string.event_invitation_placeholder)
        contentDescription = context.getString(R.string.event_invitation_label)
        setSingleLine()
        // Cap-characters and no-suggestions are hints to the keyboard: they ask for upper case and
        // keep the keyboard from swapping words in the code. They do not enforce anything; the
        // text watcher below does the reformatting.
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        minimumHeight = dp(54)
        setPadding(dp(18), 0, dp(18), 0)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_background))
            setStroke(dp(1), context.getColor(R.color.rv_input_border))
            cornerRadius = dp(18).toFloat()
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // The TextWatcher signature allows null; a null Editable is ignored.
                val editable = s ?: return
                // Shown as groups of four; formatting is idempotent, so the replace below calls
                // this once more and stops.
                val formatted = EventInvitationCodePolicy.formattedInput(editable.toString())
                // The comparison stops the loop: replace fires afterTextChanged again, and that
                // pass finds equal text and writes nothing.
                if (formatted != editable.toString()) editable.replace(0, editable.length, formatted)
            }
        })
    }

    /**
     * Starts hidden; only bind changes its visibility, text and color.
     */
    private val message = TextView(context).apply {
        textSize = 15f
        visibility = View.GONE
        // Polite live region: the result is announced without cutting off current speech.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * The click sends the field text exactly as shown, grouping included. This view does not check
     * it.
     */
    private val submit = Button(context).apply {
        isAllCaps = false
        minimumHeight = dp(52)
        setTextColor(context.getColor(R.color.rv_action_label))
        // Clearing the tint keeps the theme's button tint from coloring over the custom rounded
        // background below.
        backgroundTintList = null
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_lime))
            cornerRadius = dp(22).toFloat()
        }
        setOnClickListener { onSubmit(field.text.toString()) }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(20), dp(24), dp(24))
        // The dialog window is transparent, so the sheet draws its own top-rounded surface.
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            val radius = dp(24).toFloat()
            // cornerRadii takes x,y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners. Here only the two top corners get the 24 dp radius.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        addView(TextView(context).apply {
            setText(R.string.event_invitation_title)
            textSize = 20f
            typeface = RaceVibeTypography.bold(resources)
            setTextColor(context.getColor(R.color.rv_ink))
        })
        addView(TextView(context).apply {
            setText(R.string.event_invitation_guidance)
            textSize = 15f
            setTextColor(context.getColor(R.color.rv_muted))
        }, top(8))
        addView(TextView(context).apply {
            setText(R.string.event_invitation_label)
            textSize = 13f
            typeface = RaceVibeTypography.bold(resources)
            setTextColor(context.getColor(R.color.rv_ink))
        }, top(16))
        addView(field, top(6))
        addView(message, top(10))
        addView(submit, top(16))
        addView(Button(context).apply {
            setText(R.string.event_invitation_close)
            isAllCaps = false
            minimumHeight = dp(52)
            setOnClickListener { onClose() }
        }, top(8))
        // Runs the normal bind path once, so the button gets its submit label and both controls
        // start enabled.
        bind(EventInvitationState.Idle)
    }

    fun setOnSubmit(callback: (String) -> Unit) {
        onSubmit = callback
    }

    fun setOnClose(callback: () -> Unit) {
        onClose = callback
    }

    fun bind(state: EventInvitationState) {
        // Only Submitting disables input. Error and Granted enable it again, so the user can edit
        // the code and retry.
        val submitting = state == EventInvitationState.Submitting
        field.isEnabled = !submitting
        submit.isEnabled = !submitting
        // The alpha is the visual cue for the disabled state; 0.55 while submitting, full opacity
        // otherwise.
        submit.alpha = if (submitting) 0.55f else 1f
        submit.setText(if (submitting) R.string.event_invitation_submitting else R.string.event_invitation_submit)
        // The when covers every state of the sealed interface. Null means no message, which
        // applies to Idle and Submitting.
        val text = when (state) {
            EventInvitationState.Idle, EventInvitationState.Submitting -> null
            is EventInvitationState.Granted ->
                if (state.alreadyHeld) R.string.event_invitation_duplicate else R.string.event_invitation_granted
            is EventInvitationState.Error -> when (state.failure) {
                EventInvitationFailure.EMPTY -> R.string.event_invitation_empty
                EventInvitationFailure.MALFORMED -> R.string.event_invitation_malformed
                EventInvitationFailure.REJECTED -> R.string.event_invitation_rejected
                EventInvitationFailure.INVALID_SESSION -> R.string.event_invitation_invalid_session
                EventInvitationFailure.NETWORK_UNAVAILABLE -> R.string.event_invitation_network
                // A reply the app could not read has no string of its own.
                EventInvitationFailure.SERVICE_UNAVAILABLE,
                EventInvitationFailure.RESPONSE_REJECTED,
                -> R.string.event_invitation_service
            }
        }
        // For Idle and Submitting the old text is kept but hidden, because setText only runs when
        // there is a new message.
        message.visibility = if (text == null) View.GONE else View.VISIBLE
        if (text != null) message.setText(text)
        // Color depends only on the state type, not on the message. For example,
        // Granted(alreadyHeld = true) shows the duplicate text in rv_ok, and Error(REJECTED) uses
        // rv_danger.
        message.setTextColor(
            context.getColor(if (state is EventInvitationState.Granted) R.color.rv_ok else R.color.rv_danger),
        )
    }

    /**
     * Every child gets full width, wrapped height and a top margin in dp; this margin is the only
     * spacing between rows.
     */
    private fun top(value: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(value)
    }

    /**
     * The result is truncated toward zero. For example, 54 dp at density 2.625 is 141.75, so 141
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
