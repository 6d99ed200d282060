/*
 * A vertical LinearLayout that paints a thin full-height rail in the divider colour at a fixed dp
 * offset from its left edge. The rail is drawn in onDraw, so it sits behind the children.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.LinearLayout

class StaffDutyScheduleRailLayout(
    context: Context,
    private val railCentreDp: Float,
) : LinearLayout(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.rv_divider)
        style = Paint.Style.FILL
    }

    init {
        orientation = VERTICAL
        // ViewGroups skip onDraw by default, so without this the rail would never be painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (childCount == 0) return
        val density = resources.displayMetrics.density
        // 2dp-wide vertical rail centred on railCentreDp
        val centre = (railCentreDp - StaffDutyScheduleAxisMetrics.RailLineWidthDp / 2f) * density
        canvas.drawRect(centre, 0f, centre + StaffDutyScheduleAxisMetrics.RailLineWidthDp * density, height.toFloat(), paint)
    }
}
