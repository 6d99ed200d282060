package com.privitec.racevibe.app

/**
 * Layout spacing for the live Race Mode screen, derived purely from the
 * resolved font scale: paddings and gaps shrink from 1.3x up and the status
 * tiles stack.
 */
internal object RunnerRaceModeLayoutPolicy {
    /** Font scale at which the compact spacing band engages. */
    const val AccessibilityFontScale = 1.3f

    private val standard = RunnerRaceModeLayoutSpacing(
        cardTopDp = 8,
        blockGapDp = 12,
        sectionGapDp = 12,
        statusRowGapDp = 8,
        statusPaddingDp = 12,
        stacksStatusTiles = false,
    )
    /**
     * Every gap is 2 to 4 dp tighter than the standard band.
     */
    private val accessibility = RunnerRaceModeLayoutSpacing(
        cardTopDp = 6,
        blockGapDp = 8,
        sectionGapDp = 8,
        statusRowGapDp = 6,
        statusPaddingDp = 10,
        stacksStatusTiles = true,
    )

    /**
     * Inclusive: a font scale of exactly 1.3 already gets the compact band with stacked tiles.
     */
    fun spacing(fontScale: Float): RunnerRaceModeLayoutSpacing =
        if (fontScale >= AccessibilityFontScale) accessibility else standard
}
