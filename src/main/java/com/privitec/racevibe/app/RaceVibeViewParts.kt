/*
 * Extension builders that each return a new, unparented widget made from the receiver's context,
 * so any view can act as the factory and the caller adds the result itself. Colors come from the
 * app's color resources, and every size passes through the private dp helper.
 */
package com.privitec.racevibe.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// The card, buttons and text styles that the code-built screens share.

internal fun View.card() = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(18), dp(16), dp(18), dp(18))
    background = GradientDrawable().apply {
        setColor(context.getColor(R.color.rv_surface))
        setStroke(dp(1), context.getColor(R.color.rv_divider))
        cornerRadius = dp(20).toFloat()
    }
}

/**
 * The main action button: at least 52dp tall, lime fill, corners rounded by 18dp, and its spoken
 * description repeats the label. A click calls action.
 */
internal fun View.primary(label: Int, action: () -> Unit) = Button(context).apply {
    setText(label)
    isAllCaps = false
    minimumHeight = dp(52)
    // Clearing the animator and tint lets the lime drawable show unchanged.
    stateListAnimator = null
    backgroundTintList = null
    setTextColor(context.getColor(R.color.rv_action_label))
    background = GradientDrawable().apply {
        setColor(context.getColor(R.color.rv_lime))
        cornerRadius = dp(18).toFloat()
    }
    contentDescription = context.getString(label)
    setOnClickListener { action() }
}

/**
 * Unlike primary, this keeps the platform button background, tint and press animation. Only the
 * label, the 52dp height floor, the description and the click are set.
 */
internal fun View.secondary(label: Int, action: () -> Unit) = Button(context).apply {
    setText(label)
    isAllCaps = false
    minimumHeight = dp(52)
    contentDescription = context.getString(label)
    setOnClickListener { action() }
}

/**
 * The color argument is a color resource id, which getColor resolves, not a color value.
 */
internal fun View.overline(label: Int, color: Int) = TextView(context).apply {
    setText(label)
    textSize = 12f
    letterSpacing = 0.08f
    typeface = RaceVibeTypography.bold(resources)
    setTextColor(context.getColor(color))
}

internal fun View.heading(value: String) = TextView(context).apply {
    text = value
    textSize = 18f
    typeface = RaceVibeTypography.bold(resources)
    setTextColor(context.getColor(R.color.rv_ink))
}

internal fun View.body(value: String) = TextView(context).apply {
    text = value
    textSize = 15f
    setTextColor(context.getColor(R.color.rv_muted))
}

/**
 * Scales by screen density and truncates toward zero. Example: 18 at density 2.75 gives 49.5,
 * which becomes 49 px.
 */
private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
