/*
 * Computes day jump-button widths by splitting the available width, minus fixed gaps, evenly
 * across the buttons, then clamping to a minimum and MaximumWidthDp.
 */
package com.privitec.racevibe.app

/** Day jump-nav sizing: more category days → narrower cards. */
internal object StaffDutyScheduleJumpMetrics {
  const val HeightDp = 48
  const val MinimumWidthDp = 72
  const val CrowdedMinimumWidthDp = 64
  const val MaximumWidthDp = 160
  const val GapDp = 8
  const val HorizontalPaddingDp = 16
  const val MagnifierDp = 48

  fun buttonWidthDp(
    availableDp: Float,
    count: Int,
    minimumDp: Int = MinimumWidthDp,
  ): Float {
    if (count <= 0) return 0f
    val gaps = GapDp * (count - 1)
    // For example, 400dp and 3 buttons gives gaps of 16 and a raw width of 128, which is kept; 1
    // button clamps to 160.
    val raw = (availableDp - gaps) / count
    return raw.coerceIn(minimumDp.toFloat(), MaximumWidthDp.toFloat())
  }

  fun maximumDaysOnOneRow(screenWidthDp: Float): Int {
    return ((screenWidthDp - 76f) / 78f).toInt().coerceAtLeast(1)
  }
}
