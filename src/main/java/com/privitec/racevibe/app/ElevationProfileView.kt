/*
 * Draws a course elevation profile as a filled line chart with checkpoint markers and labels. bind
 * stores the profile, the markers and the ids to label, sets the accessibility text and requests a
 * redraw. onDraw does nothing until bind has supplied a profile of at least two points. Distance
 * maps linearly to x and elevation to y, and markers share the same mapping.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

class ElevationProfileView(context: Context) : View(context) {
  companion object {
    const val CompactHeightDp = 184f
    const val PlotInsetDp = 12f
    const val LabelHeightDp = 22f
    const val MarkerSizeDp = 6f
    const val EndpointSizeDp = 8f
    const val LabelOffsetDp = 12f
    const val EdgeLabelInsetDp = 32f

    /**
     * Returns visit ids of the start, the finish, and checkpoints whose id is CP2 or CP3; repeated
     * ids collapse into the set.
     */
    fun alwaysLabeledVisitIds(checkpoints: List<PublicCoursePassage>): Set<String> =
      checkpoints
        .filter { checkpoint ->
          checkpoint.isStart || checkpoint.isFinish || checkpoint.checkpointId == "CP2" || checkpoint.checkpointId == "CP3"
        }
        .mapTo(mutableSetOf()) { it.visitId }
  }

  private var profile: CourseElevationProfile? = null
  private var markers: List<PublicCoursePassage> = emptyList()
  private var labeled: Set<String> = emptySet()
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = context.getColor(R.color.rv_progress_text)
    alpha = 31
  }
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
    color = context.getColor(R.color.rv_ink)
    strokeWidth = dp(2f)
  }
  private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = context.getColor(R.color.rv_ink)
  }
  private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.CENTER
    color = context.getColor(R.color.rv_ink)
    textSize = sp(11f)
    typeface = RaceVibeTypography.bold(resources)
  }
  private val extremesPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.LEFT
    color = context.getColor(R.color.rv_muted)
    textSize = sp(11f)
  }
  private val linePath = Path()
  private val fillPath = Path()

  init {
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
  }

  fun bind(
    profile: CourseElevationProfile,
    checkpoints: List<PublicCoursePassage>,
    labeledVisitIds: Set<String>
  ) {
    this.profile = profile
    markers = checkpoints
    labeled = labeledVisitIds
    // Rounded maximum comes first, then minimum, the same order as the extremes text in onDraw.
    contentDescription = context.getString(
      R.string.event_detail_elevation_accessibility,
      profile.maxElevationM.roundToInt(),
      profile.minElevationM.roundToInt()
    )
    invalidate()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(
      resolveSize(suggestedMinimumWidth, widthMeasureSpec),
      resolveSize(dp(CompactHeightDp).toInt(), heightMeasureSpec)
    )
  }

  override fun onDraw(canvas: Canvas) {
    val current = profile ?: return
    val points = current.points
    if (points.size < 2) return

    val inset = dp(PlotInsetDp)
    val labelRow = dp(LabelHeightDp)
    val plotRight = width - inset
    val plotBottom = height - labelRow
    // labelRow serves as both the top text band and the bottom band, so the plot spans labelRow to
    // height - labelRow; if no room is left, nothing is drawn.
    if (plotRight <= inset || plotBottom <= labelRow) return

    val totalKm = current.measuredDistanceKm
    if (totalKm <= 0.0) return
    val minimum = current.minElevationM
    val maximum = current.maxElevationM
    // Vertical headroom: 8% of the elevation span, at least 20 m.
    val padding = max(
      20.0,
      (maximum - minimum) * 0.08
    )
    // With minimum 100 and maximum 300, 8% of 200 is 16, so padding is 20 and y spans 80 to 320. A
    // flat profile still gets a 40 m range.
    val yMin = minimum - padding
    val yMax = maximum + padding
    val yRange = yMax - yMin
    if (yRange <= 0.0) return

    // Distance 0 lands at inset and totalKm at plotRight; in y, yMin lands on plotBottom and yMax
    // on labelRow.
    fun x(distance: Double): Float =
      inset + (distance / totalKm * (plotRight - inset)).toFloat()

    fun y(elevation: Double): Float =
      plotBottom - ((elevation - yMin) / yRange * (plotBottom - labelRow)).toFloat()

    linePath.reset()
    points.forEachIndexed { index, point ->
      if (index == 0) linePath.moveTo(x(point.distanceKm), y(point.elevationM))
      else linePath.lineTo(x(point.distanceKm), y(point.elevationM))
    }
    fillPath.set(linePath)
    // Closes the area down to the plot bottom. This meets the curve's ends because the decoder
    // requires the first point at 0 and the last at the measured distance.
    fillPath.lineTo(plotRight, plotBottom)
    fillPath.lineTo(inset, plotBottom)
    fillPath.close()
    canvas.drawPath(fillPath, fillPaint)
    canvas.drawPath(linePath, linePaint)

    markers.forEach { marker ->
      if (marker.cumulativeKm > totalKm) return@forEach
      val diameter = if (marker.isStart || marker.isFinish) EndpointSizeDp else MarkerSizeDp
      val radius = dp(diameter) / 2f
      val px = x(marker.cumulativeKm)
      val py = y(marker.elevationM.toDouble())
      canvas.drawCircle(px, py, radius, markerPaint)
      if (marker.visitId in labeled) {
        // Clamping keeps centred labels inside near the edges; the baseline never rises above
        // labelRow, into the extremes band.
        val labelX = px.coerceIn(dp(EdgeLabelInsetDp), width - dp(EdgeLabelInsetDp))
        val labelY = max(labelRow, py - dp(LabelOffsetDp))
        canvas.drawText(codeOf(marker), labelX, labelY, labelPaint)
      }
    }

    canvas.drawText(
      context.getString(
        R.string.event_detail_elevation_extremes,
        maximum.roundToInt(),
        minimum.roundToInt()
      ),
      inset,
      labelRow - dp(4f),
      extremesPaint
    )
  }

  /**
   * Start wins over finish when a checkpoint has both flags.
   */
  private fun codeOf(checkpoint: PublicCoursePassage): String = when {
    checkpoint.isStart -> "START"
    checkpoint.isFinish -> "FINISH"
    else -> checkpoint.checkpointId
  }

  private fun dp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

  private fun sp(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
