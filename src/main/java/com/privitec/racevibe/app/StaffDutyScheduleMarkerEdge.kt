/*
 * Draws a vertical line along the view's left edge; bind picks solid 2dp text-coloured or dashed
 * 1dp divider styling, scaled by density, then invalidates so onDraw redraws.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View

/** Left edge line: solid 2dp (my day) or dashed 1dp divider (others). */
class StaffDutyScheduleMarkerEdge(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
  }
  private var mine = false

  init {
    setWillNotDraw(false)
  }

  fun bind(mine: Boolean) {
    this.mine = mine
    val d = resources.displayMetrics.density
    paint.color = context.getColor(
      if (mine) R.color.rv_staff_text else R.color.rv_divider,
    )
    paint.strokeWidth = if (mine) 2f * d else 1f * d
    paint.pathEffect = if (mine) null else DashPathEffect(floatArrayOf(4f * d, 3f * d), 0f)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Offsetting by half the stroke keeps the whole stroke inside the view rather than clipped at
    // x=0.
    val x = paint.strokeWidth / 2f
    canvas.drawLine(x, 0f, x, height.toFloat(), paint)
  }
}
