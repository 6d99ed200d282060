/*
 * Builds a bar that starts hidden: a one-dp keyline above a lime row holding a colored dot, a
 * status label, an elapsed-time label and a return label. After construction, bind drives
 * everything. A null presentation hides the bar and drops its click listener. Otherwise bind shows
 * the bar, fills the labels, sets one spoken description for the whole bar and routes taps to
 * onOpen. Every child view is excluded from accessibility, so the bar's own contentDescription is
 * the only text read aloud.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class RacePersistentBarView(context: Context) : LinearLayout(context) {

    private val keyline = View(context).apply {
        setBackgroundColor(context.getColor(R.color.rv_race_bar_keyline))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val dot = View(context).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val status = TextView(context).apply {
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_action_label))
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val elapsed = TextView(context).apply {
        textSize = 14f
        typeface = Typeface.MONOSPACE
        setTextColor(context.getColor(R.color.rv_action_label))
        isSingleLine = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val open = TextView(context).apply {
        text = context.getString(R.string.race_persistent_bar_return)
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_action_label))
        isSingleLine = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Elapsed text captured on the first bind whose presentation freezes elapsed time. It is reset
     * to null when the bar is hidden or a presentation stops freezing.
     */
    private var frozenElapsed: String? = null

    init {
        // Stays hidden until bind gets a non-null presentation; clickable and focusable so the
        // whole bar is one tap and focus target.
        visibility = GONE
        isClickable = true
        isFocusable = true
        orientation = VERTICAL
        addView(keyline, LayoutParams(LayoutParams.MATCH_PARENT, dp(1)))
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // The row never shrinks below BandHeightDp, even if its text is shorter.
            minimumHeight = dp(BandHeightDp)
            setBackgroundColor(context.getColor(R.color.rv_lime))
            setPadding(dp(16), 0, dp(16), 0)
        }
        val left = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(dot, LayoutParams(dp(8), dp(8)))
            addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(8)
            })
            addView(elapsed, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(6)
            })
        }
        // Zero width with weight 1 gives the left group only the space the return label leaves, so
        // the return label keeps its full size while the status label is ellipsized.
        row.addView(left, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(open, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(12)
        })
        // Large font scales leave no room for the status label.
        if (row.resources.configuration.fontScale >= 1.3f) status.visibility = GONE
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(
        presentation: RacePersistentBarPresentation?,
        elapsedText: String,
        startedAtMs: Long?,
        nowMs: Long,
        onOpen: () -> Unit,
    ) {
        // Clearing the listener here means a hidden bar holds no reference to an old onOpen
        // callback.
        if (presentation == null) {
            visibility = GONE
            frozenElapsed = null
            setOnClickListener(null)
            return
        }
        visibility = VISIBLE
        // While freezing, the first text is kept: binding "12:03" and then "12:04" shows "12:03"
        // both times. A non-freezing bind clears the capture, so the next freeze takes a fresh
        // value.
        val actualElapsed = if (presentation.freezesElapsed) {
            frozenElapsed ?: elapsedText.also { frozenElapsed = it }
        } else {
            frozenElapsed = null
            elapsedText
        }
        // A new oval drawable is built on every bind, so the dot color always matches the latest
        // presentation.
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(dotColor(presentation.dot)))
        }
        status.text = context.getString(R.string.race_persistent_bar_status, statusText(presentation))
        elapsed.text = actualElapsed
        // The spoken description is computed from startedAtMs and nowMs, not from the shown text,
        // so it keeps counting even while the shown time is frozen.
        contentDescription = accessibility(presentation, startedAtMs, nowMs)
        // The listener is replaced on each bind, so a tap always calls the onOpen from the latest
        // bind.
        setOnClickListener { onOpen() }
    }

    private fun statusText(presentation: RacePersistentBarPresentation): String = context.getString(
        when (presentation.status) {
            RacePersistentBarStatus.RACING -> R.string.race_persistent_bar_status_racing
            RacePersistentBarStatus.STORED_ON_DEVICE ->
                R.string.race_persistent_bar_status_stored
            RacePersistentBarStatus.FINISHING ->
                R.string.race_persistent_bar_status_finishing
            RacePersistentBarStatus.NEEDS_ATTENTION ->
                R.string.race_persistent_bar_status_attention
        }
    )

    /**
     * Joins the parts with ", " in this order: status, elapsed time, transmission freshness,
     * return hint. Elapsed time is left out when there is no start time or the start lies after
     * nowMs. Transmission is left out when the presentation has none.
     */
    private fun accessibility(
        presentation: RacePersistentBarPresentation,
        startedAtMs: Long?,
        nowMs: Long,
    ): String {
        val parts = mutableListOf(statusText(presentation))
        if (startedAtMs != null && nowMs >= startedAtMs) {
            // Integer division drops partial minutes, so 7,559,000 ms gives 125 minutes. That is
            // spoken as 2 hours 5 minutes; anything under 60 minutes is spoken as minutes only.
            val minutes = (nowMs - startedAtMs) / 60_000L
            parts.add(
                if (minutes >= 60L) {
                    context.getString(
                        R.string.race_persistent_bar_elapsed_hours_accessibility,
                        minutes / 60L,
                        minutes % 60L,
                    )
                } else {
                    context.getString(R.string.race_persistent_bar_elapsed_minutes_accessibility, minutes)
                }
            )
        }
        presentation.transmission?.let { transmission ->
            val value = context.getString(
                when (transmission) {
                    RunnerRaceTransmissionFreshness.PENDING ->
                        R.string.runner_race_mode_transmission_status_pending
                    RunnerRaceTransmissionFreshness.FRESH ->
                        R.string.runner_race_mode_transmission_status_fresh
                    RunnerRaceTransmissionFreshness.DEGRADED ->
                        R.string.runner_race_mode_transmission_status_degraded
                    RunnerRaceTransmissionFreshness.CRITICAL ->
                        R.string.runner_race_mode_transmission_status_critical
                }
            )
            parts.add(context.getString(R.string.race_persistent_bar_transmission_accessibility, value))
        }
        parts.add(context.getString(R.string.race_persistent_bar_return_accessibility))
        return parts.joinToString(separator = ", ")
    }

    private fun dotColor(value: RacePersistentBarDot): Int = when (value) {
        RacePersistentBarDot.OK -> R.color.rv_race_bar_dot_ok
        RacePersistentBarDot.WARN -> R.color.rv_race_bar_dot_warn
        RacePersistentBarDot.DANGER -> R.color.rv_race_bar_dot_danger
        RacePersistentBarDot.MUTED -> R.color.rv_race_bar_dot_muted
    }

    /**
     * Converts dp to pixels and truncates the result, so at density 2.625, dp(1) is 2 px and dp(8)
     * is 21 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Minimum height of the lime row in dp; it is public so other code can read the bar's band
        // height.
        const val BandHeightDp = 48
    }
}
