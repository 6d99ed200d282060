package com.privitec.racevibe.app

import android.content.Context
import android.view.View
import android.view.ViewGroup

// Lays out the day's jump buttons in equal-width 48dp slots, wrapping onto further rows when
// the buttons cannot all fit at a usable width.
internal class StaffDutyScheduleDayRowLayout(context: Context) : ViewGroup(context) {

    private fun dp(value: Int): Float = value * resources.displayMetrics.density
    private fun dpi(value: Float): Int = (value * resources.displayMetrics.density).toInt()

    // A `GONE` child takes no slot.
    private fun children(): List<View> = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }

    /**
     * Width of one button slot at this width.
     *
     * First tries the default span for all buttons on one row; where that overflows, the buttons
     * keep at least 64dp and wrap to further rows rather than shrink.
     */
    private fun childWidthPx(availablePx: Int, count: Int): Int {
        if (count <= 0) return 0
        val density = resources.displayMetrics.density
        val availableDp = availablePx / density
        val spanDp = StaffDutyScheduleJumpMetrics.buttonWidthDp(availableDp, count)
        // The 0.5px slack keeps float rounding from rejecting a span that fits exactly. At density
        // 2, five 60dp slots with 8dp gaps come to 5*120 + 4*16 = 664px.
        val fits = spanDp * density * count + dp(StaffDutyScheduleJumpMetrics.GapDp) * (count - 1) <= availablePx + 0.5f
        val columnDp = if (fits) spanDp else StaffDutyScheduleJumpMetrics.buttonWidthDp(availableDp, count, StaffDutyScheduleJumpMetrics.CrowdedMinimumWidthDp)
        // Truncated to whole pixels, so a row of slots can end a few pixels short of the available
        // width.
        return (columnDp * density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val kids = children()
        val heightPx = dpi(StaffDutyScheduleJumpMetrics.HeightDp.toFloat())
        val childWidthPx = childWidthPx(width, kids.size)
        val gap = dp(StaffDutyScheduleJumpMetrics.GapDp).toInt()

        var x = 0
        // No children means zero rows and a height of 0. The gap term below is clamped so it never
        // goes negative.
        var rows = if (kids.isNotEmpty()) 1 else 0
        kids.forEach { child ->
            child.measure(
                MeasureSpec.makeMeasureSpec(childWidthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY),
            )
            // Requiring x > 0 means the first slot of a row is always placed, even when it is
            // wider than the row. This prevents an endless run of empty rows.
            if (x > 0 && x + childWidthPx > width) {
                rows += 1
                x = 0
            }
            // The gap follows every slot. The wrap test checks only the slot itself, so a trailing
            // gap never forces a wrap.
            x += childWidthPx + gap
        }

        // Two rows at density 2 give a height of 2*96 + 16 = 208px.
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(rows * heightPx + ((rows - 1).coerceAtLeast(0)) * gap, heightMeasureSpec),
        )
    }

    // The children are measured for exactly the slot width computed in [onMeasure]; layout
    // applies the same width so both passes wrap at the same child.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val kids = children()
        val heightPx = dpi(StaffDutyScheduleJumpMetrics.HeightDp.toFloat())
        val childWidthPx = childWidthPx(width, kids.size)
        val gap = dp(StaffDutyScheduleJumpMetrics.GapDp).toInt()

        var x = 0
        var y = 0
        kids.forEach { child ->
            if (x > 0 && x + childWidthPx > width) {
                x = 0
                y += heightPx + gap
            }
            child.layout(x, y, x + childWidthPx, y + heightPx)
            x += childWidthPx + gap
        }
    }
}
