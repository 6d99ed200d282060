/*
 * Holds the fixed shape and styling values for the header ridge: a thirteen-point keyline with a
 * thickness for each point, a texture path that follows it, shadow geometry, and day or night
 * opacities. HeaderNavigationRidgeView passes these values into NavigationRidgeView. The entry and
 * exit coordinates are read from BottomNavigationPresentationPolicy, so the header and bottom
 * ridges share them.
 */
package com.privitec.racevibe.app

object HeaderNavigationPresentationPolicy {
    const val shadowRadiusDp = 0.35f
    const val shadowYOffsetDp = 0.5f
    const val minimumKeylineThicknessDp = 0.8f
    const val maximumKeylineThicknessDp = 3.2f
    const val maximumAmplitudeDp = 19f
    const val ridgeHeightDp = 22

    const val verticalOffsetDp = -8

    /**
     * Thirteen points whose x rises from 0 to 1. The largest y is 19.0 at x 0.370, which equals
     * maximumAmplitudeDp.
     */
    val points = listOf(
        BottomNavigationRidgePoint(0.000f, 8.5f),
        BottomNavigationRidgePoint(0.060f, 11.2f),
        BottomNavigationRidgePoint(0.140f, 2.0f),
        BottomNavigationRidgePoint(0.240f, 6.0f),
        BottomNavigationRidgePoint(0.370f, 19.0f),
        BottomNavigationRidgePoint(0.450f, 14.0f),
        BottomNavigationRidgePoint(0.550f, 7.2f),
        BottomNavigationRidgePoint(0.640f, 9.0f),
        BottomNavigationRidgePoint(0.730f, 17.0f),
        BottomNavigationRidgePoint(0.800f, 12.0f),
        BottomNavigationRidgePoint(0.870f, 4.6f),
        BottomNavigationRidgePoint(0.940f, 8.0f),
        BottomNavigationRidgePoint(1.000f, 10.0f),
    )

    /**
     * Has one entry for each element of points, thirteen in all. The values span exactly 0.80 to
     * 3.20, the same as the minimum and maximum keyline constants.
     */
    val pointThicknesses = listOf(
        0.80f, 1.00f, 3.20f, 2.00f, 0.95f, 1.35f, 2.65f,
        1.45f, 0.90f, 1.60f, 2.90f, 1.35f, 0.80f,
    )

    /**
     * Uses the same x values as points, with each y raised by 0.45 to 0.65. For example, 2.0
     * becomes 2.65 at x 0.140.
     */
    val texturePoints = listOf(
        BottomNavigationRidgePoint(0.000f, 9.0f),
        BottomNavigationRidgePoint(0.060f, 11.7f),
        BottomNavigationRidgePoint(0.140f, 2.65f),
        BottomNavigationRidgePoint(0.240f, 6.55f),
        BottomNavigationRidgePoint(0.370f, 19.45f),
        BottomNavigationRidgePoint(0.450f, 14.6f),
        BottomNavigationRidgePoint(0.550f, 7.75f),
        BottomNavigationRidgePoint(0.640f, 9.55f),
        BottomNavigationRidgePoint(0.730f, 17.45f),
        BottomNavigationRidgePoint(0.800f, 12.6f),
        BottomNavigationRidgePoint(0.870f, 5.25f),
        BottomNavigationRidgePoint(0.940f, 8.55f),
        BottomNavigationRidgePoint(1.000f, 10.5f),
    )

    val textureThicknesses = listOf(
        0.30f, 0.34f, 0.58f, 0.46f, 0.28f, 0.38f, 0.54f,
        0.40f, 0.26f, 0.44f, 0.56f, 0.36f, 0.30f,
    )

    val exitX = BottomNavigationPresentationPolicy.exitX
    val entryX = BottomNavigationPresentationPolicy.entryX
    val exitY = BottomNavigationPresentationPolicy.exitY
    val entryY = BottomNavigationPresentationPolicy.entryY

    /**
     * At night the shadow is lighter and the texture much fainter (0.17 against 0.40), while the
     * keyline is slightly stronger.
     */
    fun shadowOpacity(night: Boolean): Float = if (night) 0.045f else 0.065f
    fun keylineOpacity(night: Boolean): Float = if (night) 0.19f else 0.17f
    fun textureOpacity(night: Boolean): Float = if (night) 0.17f else 0.40f

}
