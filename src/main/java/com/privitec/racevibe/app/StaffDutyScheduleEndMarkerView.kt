package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import java.time.ZoneId

/**
 * Transition row marking where a block ends and when it resumes: a clock with the kind and
 * place, an optional shift tag, and the return clock below.
 */
internal class StaffDutyScheduleEndMarkerView(context: Context) : LinearLayout(context) {

    private val head = TextView(context).apply {
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        // Tabular digits so the clock keeps a fixed width.
        setFontFeatureSettings("tnum")
        setTextColor(context.getColor(R.color.rv_ink))
        // Place and group can be long, so the head may take a second line rather than being cut at
        // one.
        maxLines = 2
    }

    /** Outlined shift tag of the block; hidden when the block has no shift. */
    private val shift = TextView(context).apply {
        textSize = 11f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_staff_text))
        setPadding(dp(8), dp(3), dp(8), dp(3))
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(11).toFloat()
            setStroke(dp(1), context.getColor(R.color.rv_staff_text))
        }
        // Starts hidden so an unbound view shows no empty outlined tag. The flow layout gives a
        // GONE child no space.
        visibility = GONE
    }

    /** Head and shift tag; the tag wraps to its own line when both do not fit. */
    private val headRow = StaffDutyScheduleFlowLayout(context).apply {
        horizontalGapDp = 6
        verticalGapDp = 4
        addView(head)
        addView(shift)
    }

    private val back = TextView(context).apply {
        textSize = 12f
        typeface = RaceVibeTypography.bold(resources)
        // Tabular for the same reason as `head`.
        setFontFeatureSettings("tnum")
        setTextColor(context.getColor(R.color.rv_muted))
    }

    private val edge = StaffDutyScheduleMarkerEdge(context)

    private val body = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(11), dp(6), dp(2), dp(6))
        addView(headRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            back,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) },
        )
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.TOP
        // Starts at the 2dp of a block of mine; bind narrows it to 1dp for other blocks.
        addView(edge, LayoutParams(dp(2), LayoutParams.MATCH_PARENT))
        // Zero width with weight 1 lets the body take all width left beside the edge.
        addView(body, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The row takes focus as one unit, carrying the spoken description set in bind.
        isFocusable = true
    }

    fun bind(row: StaffDutyScheduleRow.EndMarker, zone: ZoneId) {
        val block = row.block

        // Head: clock, kind label, then place and group.
        val group = listOfNotNull(block.placeLabel, block.groupLabel).joinToString(" ")
        head.text = "${StaffDutyScheduleFormat.clock(row.atMs, zone)} ${row.kindLabel} · $group"
        // The shift tag is shown only when the block has a shift.
        shift.text = block.shiftLabel.orEmpty()
        // Visibility is set on every bind, so rebinding to a block without a shift hides a tag
        // left from an earlier bind.
        shift.visibility = if (block.shiftLabel != null) VISIBLE else GONE

        // Back: the return clock, dated when it falls on another day than the end.
        back.text = context.getString(
            R.string.staff_schedule_end_marker_back,
            StaffDutyScheduleFormat.clockOnDay(row.startAtMs, row.atMs, zone),
        )

        edge.bind(block.mine)
        // A block of mine gets the thicker edge.
        (edge.layoutParams as? LayoutParams)?.let {
            it.width = dp(if (block.mine) 2 else 1)
            // Reassigning the params requests a new layout so the width change takes effect.
            edge.layoutParams = it
        }

        // Both clocks are spoken in full; the return clock is compared against the end so a
        // cross-day return is dated.
        contentDescription = context.getString(
            R.string.staff_schedule_end_marker_accessibility,
            StaffDutyScheduleFormat.spokenClock(row.atMs, null, zone),
            row.kindLabel,
            listOfNotNull(block.placeLabel, block.groupLabel, block.shiftLabel).joinToString(" "),
            StaffDutyScheduleFormat.spokenClock(row.startAtMs, row.atMs, zone),
        )
        // Past markers are dimmed.
        alpha = if (row.past) PastOpacity else 1f
    }

    /**
     * Truncates. At density 1.5, dp(1) is 1px and dp(3) is 4px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val PastOpacity = 0.55f
    }
}
