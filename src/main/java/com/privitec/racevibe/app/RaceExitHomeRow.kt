/*
 * Builds a horizontal, clickable row from a chevron glyph followed by a single-line label. The row
 * is sized to at least HitSizeDp on both edges, and accessibility services see it as one element.
 */
package com.privitec.racevibe.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Clickable row with a back chevron and a label that leads the runner home.
 * Both children are hidden from accessibility; the row carries the description.
 */
@SuppressLint("ViewConstructor")
class RaceExitHomeRow(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The minimum height here and the minimum width set at the end both pass HitSizeDp through
        // dp. On a density-2.0 screen, the row is therefore at least 96 by 96 pixels.
        minimumHeight = dp(HitSizeDp)
        isClickable = true
        isFocusable = true
        setBackgroundColor(Color.TRANSPARENT)
        contentDescription = context.getString(R.string.race_exit_home_accessibility)
        addView(
            TextView(context).apply {
                text = "\u2039"
                textSize = 22f
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_ink))
                // Turning off font padding stops the larger chevron from adding extra space above
                // and below the line.
                includeFontPadding = false
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
        )
        addView(
            TextView(context).apply {
                setText(R.string.race_exit_home)
                textSize = 14f
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_ink))
                isSingleLine = true
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // The 4dp start margin is the only spacing between the chevron and the label.
                marginStart = dp(4)
            },
        )
        minimumWidth = dp(HitSizeDp)
    }

    /**
     * The value is truncated, not rounded. At density 1.5, 48dp gives exactly 72 px, but at
     * density 1.33, 4dp gives 5.32, which becomes 5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Smallest edge of the row's touch area in dp, applied to both height and width.
        const val HitSizeDp = 48
    }
}
