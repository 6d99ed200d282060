package com.privitec.racevibe.app

/**
 * Layout and overscroll tuning for the app chrome around the scrollable body.
 */
object AppChromeOverlayPolicy {
    /**
     * Sizes are in dp. Overscroll stretch is capped at 64 dp and recovers in 220 ms.
     */
    const val chromeZDp = 4
    const val headerHeightDp = 56
    const val bottomNavigationHeightDp = 72
    /**
     * Content shorter than the viewport overscrolls just like long content.
     */
    const val shortContentOverscrolls = true
    const val bodyTopBreathingGapDp = 16
    const val bodyOverscrollMaximumDp = 64
    const val bodyOverscrollResistance = 0.35f
    const val bodyOverscrollRecoveryMs = 220L
}
