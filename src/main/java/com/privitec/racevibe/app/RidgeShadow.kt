package com.privitec.racevibe.app

/**
 * One shadow layer of an elevation.
 *
 * @property radiusDp  blur radius.
 * @property yOffsetDp vertical lift (negative = up).
 * @property opacity   alpha as a pure function of isDark.
 */
internal data class RidgeShadow(
    val radiusDp: Float,
    val yOffsetDp: Float,
    val opacity: (isDark: Boolean) -> Float,
)
