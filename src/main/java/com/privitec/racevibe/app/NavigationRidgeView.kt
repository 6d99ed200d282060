/*
 * Draws a decorative ridge from scratch on every onDraw, using the current width, height and
 * density. First it fills the area between the anchored edge and a curve through points, with an
 * optional shadow. Then it strokes two lines over the fill: the keyline through points and the
 * texture line through texturePoints. Both lines share the per-segment control lists, so exitX,
 * entryX, exitY and entryY each need at least one entry per segment of the longer line. Each
 * thickness list needs one entry per point of its own line. Night mode, read from the
 * configuration on every draw, selects the opacities through the supplied functions.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import androidx.annotation.ColorRes

/**
 * Jagged ridge shared by the bottom bar and the header. Each point sits at xFraction of the width
 * and yDp from the anchored edge; segment i is a cubic whose control points lie at exitX/exitY and
 * entryX/entryY fractions of the segment. The bar side of the keyline is filled with colorRes.
 */
open class NavigationRidgeView internal constructor(
    context: Context,
    private val points: List<BottomNavigationRidgePoint>,
    private val pointThicknesses: List<Float>,
    private val texturePoints: List<BottomNavigationRidgePoint>,
    private val textureThicknesses: List<Float>,
    private val exitX: List<Float>,
    private val entryX: List<Float>,
    private val exitY: List<Float>,
    private val entryY: List<Float>,
    @ColorRes colorRes: Int,
    private val bottomAnchored: Boolean = true,
    private val keylineOpacity: (Boolean) -> Float,
    private val textureOpacity: (Boolean) -> Float,
    private val shadow: RidgeShadow? = null,
) : View(context) {
    /**
     * The fill color is resolved once, at construction.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = context.getColor(colorRes)
    }
    /**
     * Round caps let the separately stroked segments overlap at shared points, so no gaps show
     * where the thickness changes.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.rv_ink)
    }
    /**
     * The paths are reused and reset on each draw, so drawing does not allocate.
     */
    private val fillPath = Path()
    private val segmentPath = Path()

    init {
        // The ridge is purely visual, so screen readers skip it.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val edge = if (bottomAnchored) height.toFloat() else 0f

        fillPath.reset()
        fillPath.moveTo(0f, edge)
        // Reading points[0] means the list needs at least one point. The shape rises from the left
        // edge corner to the first point, follows the curves, drops to the right edge corner, and
        // closes.
        fillPath.lineTo(x(points[0]), y(points[0]))
        for (i in 0 until points.size - 1) cubicTo(fillPath, points, i)
        fillPath.lineTo(width.toFloat(), edge)
        fillPath.close()
        shadow?.let {
            // Opacity is clamped before scaling. For example, 0.3 gives 76.5, truncated to 76;
            // values above 1 give 255.
            val alpha = (it.opacity(night).coerceIn(0f, 1f) * 255).toInt()
            fillPaint.setShadowLayer(dp(it.radiusDp), 0f, dp(it.yOffsetDp), Color.argb(alpha, 0, 0, 0))
        }
        canvas.drawPath(fillPath, fillPaint)

        // The lines are drawn after the fill so they sit on top of it, and the texture line is
        // drawn last, over the keyline.
        drawLine(canvas, points, pointThicknesses, keylineOpacity(night))
        drawLine(canvas, texturePoints, textureThicknesses, textureOpacity(night))
    }

    /**
     * Each segment is stroked on its own with the mean thickness of its two end points.
     */
    private fun drawLine(canvas: Canvas, line: List<BottomNavigationRidgePoint>, thicknesses: List<Float>, opacity: Float) {
        // Setting alpha keeps the rv_ink color and replaces only its opacity, separately for each
        // line.
        strokePaint.alpha = (opacity.coerceIn(0f, 1f) * 255).toInt()
        for (i in 0 until line.size - 1) {
            segmentPath.reset()
            segmentPath.moveTo(x(line[i]), y(line[i]))
            cubicTo(segmentPath, line, i)
            // Thicknesses of 1.5 and 2.5 dp give a 2 dp stroke for that segment.
            strokePaint.strokeWidth = dp((thicknesses[i] + thicknesses[i + 1]) / 2f)
            canvas.drawPath(segmentPath, strokePaint)
        }
    }

    /**
     * Control points are fractions of the segment's own dx and dy. For example, from (0,10) to
     * (100,30) with exitX = entryX = 0.5 and exitY = entryY = 0, the control points are (50,10)
     * and (50,30), which gives flat tangents at both ends.
     */
    private fun cubicTo(path: Path, line: List<BottomNavigationRidgePoint>, i: Int) {
        val x0 = x(line[i])
        val y0 = y(line[i])
        val x1 = x(line[i + 1])
        val y1 = y(line[i + 1])
        val dx = x1 - x0
        val dy = y1 - y0
        path.cubicTo(
            x0 + exitX[i] * dx, y0 + exitY[i] * dy,
            x1 - entryX[i] * dx, y1 - entryY[i] * dy,
            x1, y1,
        )
    }

    private fun x(point: BottomNavigationRidgePoint): Float = point.xFraction * width

    /**
     * When anchored to the bottom, yDp is measured up from the bottom edge; otherwise it is
     * measured down from the top edge.
     */
    private fun y(point: BottomNavigationRidgePoint): Float =
        if (bottomAnchored) height - dp(point.yDp) else dp(point.yDp)

    /**
     * Returns float pixels with no truncation, so sub-pixel offsets are kept.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
