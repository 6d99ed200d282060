package com.privitec.racevibe.app

import android.graphics.drawable.GradientDrawable

/** Rounded rectangle background used by the cheer sheet. */
internal object RunnerCheerSheetSurface {
    /**
     * Builds a new drawable on every call, so callers never share one instance.
     */
    fun rounded(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
}
