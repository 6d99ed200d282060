package com.privitec.racevibe.app

/**
 * Pure timeline geometry for the staff-duty axis: where the time column, the
 * rail, and the card start, derived from the same widths at every font scale.
 */
object StaffDutyScheduleAxisMetrics {

    /** Content inset on each side of the timeline body. */
    const val ScreenPaddingDp = 16

    /** Width of the time column at font scale 1. */
    const val TimeColumnDp = 46

    /** Where the rail line sits relative to the time column's start. */
    const val RailLineDp = 47

    /** Width of the rail line. */
    const val RailLineWidthDp = 2

    /** Diameter of the marker dot. */
    const val DotDiameterDp = 10

    /** Where the block card starts relative to the body edge (past column + gutter). */
    const val CardStartDp = 62

    /** Larger font scales grow the time column, but never below its base size. */
    fun timeColumnDp(fontScale: Float): Float = TimeColumnDp * fontScale.coerceAtLeast(1f)

    /** Width of the clock text within the time column. */
    fun clockDp(fontScale: Float): Float = timeColumnDp(fontScale) - 5f

    /** The rail centre, just past the time column. */
    fun railCentreDp(fontScale: Float): Float =
        timeColumnDp(fontScale) + (RailLineDp - TimeColumnDp)

    /** Card width for a given body width. */
    fun cardWidthDp(
        screenWidthDp: Float,
        fontScale: Float,
    ): Float =
        screenWidthDp - 2 * ScreenPaddingDp - timeColumnDp(fontScale) - gutterDp()

    /** The gap between the clock column and the card. */
    fun gutterDp(): Float = (CardStartDp - TimeColumnDp).toFloat()
}
