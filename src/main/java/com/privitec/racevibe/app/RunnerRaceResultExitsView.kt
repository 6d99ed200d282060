/*
 * The race result's exit actions, stacked vertically: a filled home button above an outlined
 * prepare-new-race button, with the layout hidden until a caller shows it. bind wires both
 * callbacks. The prepare button needs two taps: the first sets the confirming flag and swaps its
 * text and content description to the confirm string, and the second clears the flag and calls the
 * callback. bind runs resetConfirmation first, so a rebind never starts mid-confirmation.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The race result's two exits: return home, or prepare a new race with a
 * confirming second tap. Starts hidden.
 */
internal class RunnerRaceResultExitsView(
    context: Context,
) : LinearLayout(context) {
    /**
     * The text stays empty until bind or resetConfirmation sets the first-tap label.
     */
    private val prepare = TextView(context).apply {
        textSize = 15f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
        gravity = Gravity.CENTER
        minHeight = dp(HitSizeDp)
        isClickable = true
        isFocusable = true
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(1), context.getColor(R.color.rv_divider))
        }
    }

    private val home = TextView(context).apply {
        setText(R.string.race_result_home)
        textSize = 16f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_action_label))
        gravity = Gravity.CENTER
        minHeight = dp(HitSizeDp)
        isClickable = true
        isFocusable = true
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(context.getColor(R.color.rv_lime))
        }
    }

    /**
     * True only between the first and second tap on prepare; resetConfirmation clears it.
     */
    private var confirming = false

    init {
        orientation = VERTICAL
        visibility = View.GONE
        val horizontal = dp(16)
        setPadding(horizontal, 0, horizontal, dp(8))
        addView(home, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            prepare,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            },
        )
    }

    fun bind(onHome: () -> Unit, onPrepareNewRace: () -> Unit) {
        resetConfirmation()
        home.setOnClickListener { onHome() }
        // The second tap resets the label before calling onPrepareNewRace, so the view is back in
        // its first-tap state even if the callback reuses it.
        prepare.setOnClickListener {
            if (confirming) {
                resetConfirmation()
                onPrepareNewRace()
            } else {
                confirming = true
                prepare.setText(R.string.race_prepare_new_confirm)
                prepare.contentDescription = context.getString(R.string.race_prepare_new_confirm)
            }
        }
    }

    /** Clears the pending second-tap confirmation. */
    fun resetConfirmation() {
        confirming = false
        prepare.setText(R.string.race_prepare_new)
        prepare.contentDescription = context.getString(R.string.race_prepare_new)
    }

    /**
     * Truncates toward zero: at density 2.625, dp(14) gives 36.75, which becomes 36 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Minimum height in dp for both buttons.
        const val HitSizeDp = 48
    }
}
