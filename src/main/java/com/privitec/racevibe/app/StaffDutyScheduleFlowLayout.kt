package com.privitec.racevibe.app

import android.content.Context
import android.view.View
import android.view.ViewGroup

// Places children left to right and starts a new line when the next child does not fit.
internal class StaffDutyScheduleFlowLayout(context: Context) : ViewGroup(context) {

    /** Horizontal gap between wrapped children, in dp. */
    var horizontalGapDp: Int = 6

    /** Vertical gap between wrap lines, in dp. */
    var verticalGapDp: Int = 6

    // A `GONE` child takes no space.
    private fun children(): List<View> = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val horizontalGap = dp(horizontalGapDp)
        val verticalGap = dp(verticalGapDp)

        var lineWidth = 0
        var lineHeight = 0
        var totalHeight = 0
        var widest = 0

        children().forEach { child ->
            // Each child may take up to the full width; its height is unconstrained.
            child.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            val childWidth = child.measuredWidth
            // Requiring lineWidth > 0 lets a child wider than the line take a line of its own
            // instead of wrapping endlessly.
            if (lineWidth > 0 && lineWidth + childWidth > maxWidth) {
                totalHeight += lineHeight + verticalGap
                lineWidth = 0
                lineHeight = 0
            }
            lineWidth += childWidth + horizontalGap
            // lineWidth carries a trailing gap that widest drops. Children of 40 and 60px with a
            // 12px gap give lineWidth 124 and widest 112.
            widest = maxOf(widest, lineWidth - horizontalGap)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }

        // When every child is GONE, lineHeight is still 0, so the height is 0 as well.
        val measuredHeight = totalHeight + if (childCount == 0) 0 else lineHeight
        setMeasuredDimension(
            resolveSize(maxOf(widest, suggestedMinimumWidth), widthMeasureSpec),
            resolveSize(maxOf(measuredHeight, suggestedMinimumHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val horizontalGap = dp(horizontalGapDp)
        val verticalGap = dp(verticalGapDp)

        var x = 0
        var y = 0
        var lineHeight = 0

        children().forEach { child ->
            val childWidth = child.measuredWidth
            // Mirrors the wrap rule in onMeasure, so layout breaks lines at the same children that
            // measuring counted.
            if (x > 0 && x + childWidth > width) {
                x = 0
                y += lineHeight + verticalGap
                lineHeight = 0
            }
            // Each child is placed at its measured size.
            child.layout(x, y, x + childWidth, y + child.measuredHeight)
            x += childWidth + horizontalGap
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }

    /**
     * Truncates. The default 6dp at density 2.625 becomes 15px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
