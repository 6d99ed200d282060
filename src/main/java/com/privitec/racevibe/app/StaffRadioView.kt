/*
 * Renders a staff push-to-talk panel from a Model handed to bind. Each bind empties the upper and
 * lower columns, hides the talk button and follows the first matching branch: another event's
 * shift, navigating away, an operations failure, no operations context, disabled availability, or
 * the full layout of role, notices, channels, field state, start alerts and join or leave. Apart
 * from a refused channel switch, user actions leave through the on* callbacks. The panel redraws
 * when bind runs again, which it also does itself after the transmit lead-in. Fields keep the last
 * model, the press permission and a refused switch between binds.
 */
package com.privitec.racevibe.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The staff radio panel for one event: loading or failure, role, channel choice, join and leave,
 * the field state with the current speaker, the talk button, and the fold shown while another
 * event's shift runs. The sections above and below the talk button are rebuilt on every bind; the
 * talk button itself stays, so a press in progress survives the binds it causes.
 */
internal class StaffRadioView(context: Context) : FrameLayout(context) {
    /**
     * Every callback defaults to a no-op, so buttons drawn before the owner assigns them do
     * nothing when tapped.
     */
    var onRetry: () -> Unit = {}
    var onSelectChannel: (Int) -> Unit = {}
    var onJoin: () -> Unit = {}
    var onLeave: () -> Unit = {}
    var onOpenForeignShift: () -> Unit = {}
    /**
     * Receives true on a permitted touch-down and false on release or cancel. The false is sent
     * only while the bound model has pressing true, so the owner has to bind a model with pressing
     * set for the release to be reported.
     */
    var onPressChanged: (Boolean) -> Unit = {}

    /**
     * The whole input of one bind. foreignOwnedBy and navigatingAway outrank every other field
     * because bind returns on them before reading the rest.
     */
    data class Model(
        val operations: PttOperationsState,
        val availability: FieldVoiceAvailability,
        val live: PttLiveSnapshot,
        val localShift: Boolean,
        val canSpeak: Boolean,
        val pressing: Boolean,
        val selectedChannelIndex: Int?,
        val startOutcome: PttVisibleStartOutcome,
        val startRejected: Boolean,
        val foreignOwnedBy: String?,
        val navigatingAway: Boolean,
    )

    /**
     * Columns above and below the talk button. Bind empties both before refilling, so nothing
     * added by an earlier bind survives.
     */
    private val upper = column()
    private val lower = column()
    private val talk = TextView(context).apply {
        setText(R.string.staff_radio_talk_hint)
        textSize = 18f
        typeface = RaceVibeTypography.bold(resources)
        gravity = Gravity.CENTER
        minHeight = dp(120)
        setTextColor(context.getColor(R.color.rv_action_label))
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_ptt_mic, 0, 0)
        compoundDrawablePadding = dp(6)
        contentDescription = context.getString(R.string.staff_radio_talk_hint)
        // The view stays enabled so the release of a press is always delivered; a press only
        // starts while the field permits it.
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // A down while no press is permitted reports nothing, and the matching up then
                // finds pressing false and reports nothing either.
                MotionEvent.ACTION_DOWN -> if (permitsPress) onPressChanged(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (model?.pressing == true) onPressChanged(false)
            }
            // Returning true consumes the down, so the view keeps receiving the move, up and
            // cancel of the same gesture whether or not a press started.
            true
        }
    }

    /**
     * The model of the latest bind. The touch listener and leadInRefresh read it when they run,
     * not a copy taken earlier.
     */
    private var model: Model? = null
    /**
     * False from the start of each bind until fieldState copies the presentation's permission, so
     * branches that skip fieldState leave the button unpressable.
     */
    private var permitsPress = false
    /**
     * Set only by the Open button of a non-selected channel during a local shift, and cleared by
     * the first bind whose model has no local shift.
     */
    private var switchRefused = false
    /**
     * Rebinds with whatever model is current when it runs. Bind removes it first, so at most one
     * is pending and a newer bind supersedes it.
     */
    private val leadInRefresh = Runnable { model?.let(::bind) }

    init {
        // The talk view is added here once and never removed. Bind only switches its visibility,
        // so the view under the finger is the same one across binds.
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(8), dp(20), dp(24))
                addView(upper, top(0))
                addView(talk, top(20))
                addView(lower, top(0))
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Draws the panel for a model, replacing everything above and below the talk button. Each
     * branch below returns once it has drawn, so later sections appear only when every earlier
     * condition has passed.
     */
    fun bind(model: Model) {
        // A refused switch is shown until the next bind that no longer runs a shift.
        if (!model.localShift) switchRefused = false
        this.model = model
        // Drops a lead-in refresh posted by an earlier bind. fieldState posts a new one if the
        // transmission is still inside the lead-in.
        removeCallbacks(leadInRefresh)
        upper.removeAllViews()
        lower.removeAllViews()
        permitsPress = false
        // The button stays GONE until fieldState sees a local shift. Among the early branches,
        // only the failure branch with a shift reaches fieldState.
        talk.visibility = GONE

        // Another event's shift outranks failures and loading. Its stop button calls onLeave
        // directly, without the confirmation dialog the local Leave uses.
        model.foreignOwnedBy?.let { foreign ->
            upper.addView(card().apply {
                addView(heading(context.getString(R.string.staff_radio_other_event_title)))
                addView(body(context.getString(R.string.staff_radio_other_event_body)), top(6))
                addView(body(foreign), top(2))
                addView(primary(R.string.staff_radio_other_event_open) { onOpenForeignShift() }, top(16))
                addView(secondary(R.string.staff_radio_other_event_stop) { onLeave() }, top(8))
            }, top(12))
            return
        }
        if (model.navigatingAway) {
            upper.addView(body(context.getString(R.string.staff_radio_loading)), top(16))
            return
        }
        // A failure replaces the role and channel sections. Only a running shift still shows its
        // field state, talk button and Leave.
        model.operations.failure?.let { failure ->
            upper.addView(heading(context.getString(errorText(failure))), top(16))
            upper.addView(primary(R.string.staff_radio_retry) { onRetry() }, top(20))
            // A running shift keeps its card, talk button and Leave below the error.
            if (model.localShift) {
                fieldState(model)
                lower.addView(secondary(R.string.staff_radio_leave) { confirmLeave() }, top(16))
            }
            return
        }
        // With no failure but no context yet, the panel reads as loading, and its refresh also
        // calls onRetry.
        val operations = model.operations.context
        if (operations == null) {
            upper.addView(body(context.getString(R.string.staff_radio_loading)), top(16))
            upper.addView(secondary(R.string.staff_radio_refresh) { onRetry() }, top(20))
            return
        }
        if (!model.availability.enabled) {
            // Only the VOLUNTEER role gets the volunteer texts. Any other role and a missing
            // assignment both get the no-role texts.
            val volunteer = operations.assignment?.role == PttAssignmentRole.VOLUNTEER
            upper.addView(heading(context.getString(
                if (volunteer) R.string.staff_radio_volunteer_title else R.string.staff_radio_no_role_title,
            )), top(16))
            upper.addView(body(context.getString(
                if (volunteer) R.string.staff_radio_volunteer_body else R.string.staff_radio_no_role_body,
            )), top(6))
            upper.addView(secondary(R.string.staff_radio_refresh) { onRetry() }, top(20))
            return
        }

        // The heading reads as staff for every non-volunteer role and also when there is no
        // assignment. The confirmed line appears only when an assignment exists.
        upper.addView(card().apply {
            addView(heading(context.getString(
                if (operations.assignment?.role == PttAssignmentRole.VOLUNTEER) {
                    R.string.staff_radio_role_volunteer
                } else {
                    R.string.staff_radio_role_staff
                },
            )))
            if (operations.assignment != null) addView(overline(R.string.staff_radio_role_confirmed, R.color.rv_ok), top(4))
        }, top(12))
        // A local shift shows its banner. Otherwise an active session from the operations context
        // gets its own notice, and neither shows when both are absent.
        if (model.localShift) {
            upper.addView(notice(R.string.staff_radio_banner_title, R.string.staff_radio_banner_body), top(12))
        } else if (operations.activeSession != null) {
            upper.addView(notice(R.string.staff_radio_active_session_title, R.string.staff_radio_active_session_body), top(12))
        }
        channels(model, operations)
        fieldState(model)

        // The first match wins: a rejection, whether flagged or reported as the start outcome,
        // hides any permission message. START_REQUESTED and the other outcomes add no alert.
        when {
            model.startRejected || model.startOutcome == PttVisibleStartOutcome.FOREGROUND_SERVICE_REJECTED ->
                R.string.staff_radio_service_rejected
            model.startOutcome == PttVisibleStartOutcome.MICROPHONE_PERMISSION_REQUIRED -> R.string.staff_radio_permission_required
            model.startOutcome == PttVisibleStartOutcome.MICROPHONE_PERMISSION_DENIED -> R.string.staff_radio_permission_denied
            else -> null
        }?.let { lower.addView(alert(context.getString(it)), top(12)) }
        // During a local shift the bottom holds Leave, behind a confirmation, plus the safety
        // notice. Without a shift, Join appears only when there is at least one channel, so an
        // empty channel list leaves no action.
        if (model.localShift) {
            lower.addView(secondary(R.string.staff_radio_leave) { confirmLeave() }, top(16))
            lower.addView(body(context.getString(R.string.staff_radio_safety_notice)), top(12))
        } else if (operations.channels.isNotEmpty()) {
            // A start already asked for reads as joining until the shift runs; it can be asked again.
            val joining = model.startOutcome == PttVisibleStartOutcome.START_REQUESTED && !model.startRejected
            lower.addView(
                primary(if (joining) R.string.staff_radio_joining else R.string.staff_radio_join) { onJoin() },
                top(20),
            )
        }
    }

    private fun channels(model: Model, operations: PttOperationsContext) {
        // With no channels the panel explains why and also skips the unresolved-selection and
        // refused-switch alerts.
        if (operations.channels.isEmpty()) {
            upper.addView(heading(context.getString(R.string.staff_radio_no_channel_title)), top(16))
            upper.addView(body(context.getString(R.string.staff_radio_no_channel_body)), top(6))
            return
        }
        upper.addView(overline(R.string.staff_radio_channels_header, R.color.rv_staff_text), top(20))
        operations.channels.forEachIndexed { index, channel ->
            val selected = index == model.selectedChannelIndex
            // Index 0 is the default channel and later ones are numbered from one, so the third
            // channel, at index 2, reads as the numbered label followed by 3.
            val name = if (index == 0) {
                context.getString(R.string.staff_radio_channel_default)
            } else {
                "${context.getString(R.string.staff_radio_channel_numbered)} ${index + 1}"
            }
            upper.addView(card().apply {
                addView(heading(if (channel.canSpeak) PttGlyph.prefixing(name) else name))
                addView(body(context.getString(
                    if (channel.canSpeak) R.string.staff_radio_channel_duplex else R.string.staff_radio_channel_listen_only,
                )), top(4))
                // A null selectedChannelIndex matches no index, so every channel then offers Open
                // and the unresolved alert below is shown.
                if (selected) {
                    addView(overline(R.string.staff_radio_channel_selected, R.color.rv_staff_text), top(8))
                } else {
                    addView(secondary(R.string.staff_radio_channel_open) {
                        // The running shift keeps its channel: a switch is refused until leaving.
                        if (model.localShift) {
                            switchRefused = true
                            bind(model)
                        } else {
                            onSelectChannel(index)
                        }
                    }, top(8))
                }
            }, top(8))
        }
        if (model.selectedChannelIndex == null) upper.addView(alert(context.getString(R.string.staff_radio_channel_unresolved)), top(8))
        if (switchRefused) upper.addView(alert(context.getString(R.string.staff_radio_channel_switch_refused)), top(8))
    }

    /**
     * Adds the live state card to the upper column and sets the talk button's visibility, opacity,
     * colour and press permission from StaffRadioPresentationPolicy.
     */
    private fun fieldState(model: Model) {
        val live = model.live
        // Wall-clock age of the current transmission, or null when it has no start time. A start
        // ahead of the device clock yields a negative value.
        val elapsed = live.transmittingSinceMs?.let { System.currentTimeMillis() - it }
        val presentation = StaffRadioPresentationPolicy.present(
            live,
            shiftActive = model.localShift,
            canSpeak = model.canSpeak,
            holding = model.pressing,
            transmittingElapsedMs = elapsed,
        )
        // A fresh transmit reads as requesting for the lead-in; one more bind shows it talking.
        if (live.state == PttLiveState.TRANSMITTING && elapsed != null && elapsed < PttTalkButtonPolicy.ReceiverLeadInMs) {
            // The delay is the time left in the lead-in. With a lead-in L and 300 ms elapsed, the
            // rebind fires L minus 300 ms later, and fieldState then passes a larger elapsed to
            // the policy.
            postDelayed(leadInRefresh, PttTalkButtonPolicy.ReceiverLeadInMs - elapsed)
        }
        // Listening reads as listen-only only in a local shift where the user cannot speak.
        // Outside a shift it is the plain listening state.
        val listenOnly = model.localShift && !model.canSpeak && presentation.kind == StaffRadioFieldKind.LISTENING
        // A receiving state names the speaker only when a label is present. Otherwise the generic
        // receiving title and detail are used.
        val named = presentation.kind == StaffRadioFieldKind.RECEIVING && live.speakerLabel != null
        val (title, detail, icon) = when (presentation.kind) {
            StaffRadioFieldKind.DISCONNECTED -> Triple(
                R.string.staff_radio_state_disconnected, R.string.staff_radio_state_disconnected_detail, R.drawable.ic_ptt_disconnected,
            )
            StaffRadioFieldKind.CONNECTING -> Triple(
                R.string.staff_radio_state_connecting, R.string.staff_radio_state_connecting_detail, R.drawable.ic_ptt_connecting,
            )
            StaffRadioFieldKind.LISTENING -> if (listenOnly) {
                Triple(R.string.staff_radio_state_listen_only, R.string.staff_radio_state_listen_only_detail, R.drawable.ic_ptt_speaker)
            } else {
                Triple(R.string.staff_radio_state_listening, R.string.staff_radio_state_listening_detail, R.drawable.ic_ptt_speaker)
            }
            StaffRadioFieldKind.REQUESTING -> Triple(
                R.string.staff_radio_state_requesting, R.string.staff_radio_state_requesting_detail, R.drawable.ic_ptt_requesting,
            )
            StaffRadioFieldKind.RECEIVING -> Triple(
                if (named) R.string.staff_radio_state_receiving_named else R.string.staff_radio_state_receiving,
                R.string.staff_radio_state_receiving_detail,
                R.drawable.ic_ptt_waveform,
            )
            StaffRadioFieldKind.TRANSMITTING -> Triple(
                R.string.staff_radio_state_transmitting, R.string.staff_radio_state_transmitting_detail, R.drawable.ic_ptt_mic,
            )
            // A failure has no detail line. Any fault shows as an alert under the card instead.
            StaffRadioFieldKind.FAILED -> Triple(R.string.staff_radio_state_failed, null, R.drawable.ic_ptt_failed)
        }
        upper.addView(card().apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(32), dp(32)))
                addView(heading(context.getString(title)).apply { setPadding(dp(10), 0, 0, 0) })
            })
            // named is true only when speakerLabel is non-null, and the label then replaces the
            // detail text.
            val detailText = if (named) PttGlyph.prefixing(live.speakerLabel!!) else detail?.let(context::getString)
            detailText?.let { addView(body(it), top(6)) }
            presentation.fault?.let { addView(alert(context.getString(faultText(it))), top(8)) }
        }, top(16))

        // Copied even without a local shift, but the button then stays GONE and receives no
        // touches.
        permitsPress = presentation.permitsPress
        if (model.localShift) {
            talk.visibility = VISIBLE
            // A held press stays fully opaque even when the policy no longer permits pressing.
            talk.alpha = if (permitsPress || model.pressing) 1f else 0.5f
            // A new rounded drawable is made on each bind, coloured for the held or idle state.
            talk.background = GradientDrawable().apply {
                setColor(context.getColor(if (model.pressing) R.color.rv_navigation_selection else R.color.rv_lime))
                cornerRadius = dp(24).toFloat()
            }
        }
    }

    /**
     * Only the positive button calls onLeave. Cancelling or dismissing the dialog calls nothing.
     */
    private fun confirmLeave() {
        AlertDialog.Builder(context)
            .setTitle(R.string.staff_radio_leave_confirm_title)
            .setMessage(R.string.staff_radio_leave_confirm_body)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.staff_radio_leave) { _, _ -> onLeave() }
            .show()
    }

    /**
     * An exhaustive when over the failure enum, so a new failure value stops compilation until it
     * gets a string.
     */
    private fun errorText(failure: PttOperationsFailure): Int = when (failure) {
        PttOperationsFailure.SIGN_IN_REQUIRED -> R.string.staff_radio_error_sign_in_required
        PttOperationsFailure.INVALID_SESSION -> R.string.staff_radio_error_invalid_session
        PttOperationsFailure.ACCESS_DENIED -> R.string.staff_radio_error_access_denied
        PttOperationsFailure.NOT_DEPLOYED -> R.string.staff_radio_error_not_deployed
        PttOperationsFailure.NETWORK_UNAVAILABLE -> R.string.staff_radio_error_network_unavailable
        PttOperationsFailure.SERVICE_UNAVAILABLE -> R.string.staff_radio_error_service_unavailable
        PttOperationsFailure.PROTOCOL_VIOLATION -> R.string.staff_radio_error_protocol_violation
    }

    /**
     * Exhaustive in the same way over PttLiveFault.
     */
    private fun faultText(fault: PttLiveFault): Int = when (fault) {
        PttLiveFault.CONFIGURATION_INVALID -> R.string.staff_radio_fault_configuration_invalid
        PttLiveFault.CONTROL_UNREACHABLE -> R.string.staff_radio_fault_control_unreachable
        PttLiveFault.CONTROL_REJECTED -> R.string.staff_radio_fault_control_rejected
        PttLiveFault.CONTROL_ERROR -> R.string.staff_radio_fault_control_error
        PttLiveFault.MEDIA_ATTACH_FAILED -> R.string.staff_radio_fault_media_attach_failed
        PttLiveFault.MEDIA_LOST -> R.string.staff_radio_fault_media_lost
        PttLiveFault.RENEWAL_EXHAUSTED -> R.string.staff_radio_fault_renewal_exhausted
        PttLiveFault.FLOOR_UNAVAILABLE -> R.string.staff_radio_fault_floor_unavailable
        PttLiveFault.PUBLISH_REFUSED -> R.string.staff_radio_fault_publish_refused
        PttLiveFault.FLOOR_LEASE_EXPIRED -> R.string.staff_radio_fault_floor_lease_expired
    }

    /**
     * A card with a small coloured title above a body paragraph, used for the shift and
     * active-session notices.
     */
    private fun notice(title: Int, body: Int) = card().apply {
        addView(overline(title, R.color.rv_staff_text))
        addView(body(context.getString(body)), top(4))
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun alert(value: String) = body(value).apply { setTextColor(context.getColor(R.color.rv_danger)) }

    /**
     * Full-width, content-height parameters with only a top margin, given in dp.
     */
    private fun top(value: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    /**
     * Converts dp to pixels and truncates: at density 2.625, dp(6) is 15.75 and becomes 15.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
