/*
 * Fixes the bottom navigation bar as always shown, with no collapse gesture or drag handle, and
 * holds the geometry that BottomNavigationRidgeView passes to NavigationRidgeView. The ridge has
 * 13 points whose x runs from 0.00 to 1.00 of the width and whose y is in dp. It also has a
 * parallel texture line, two 13-entry thickness lists, and four 12-entry exit and entry lists, one
 * entry fewer than the points.
 */
package com.privitec.racevibe.app

object BottomNavigationPresentationPolicy {
    const val supportsCollapseGesture: Boolean = false
    const val showsDragHandle: Boolean = false
    const val isAlwaysVisible: Boolean = true
    /**
     * Every y value in points and texturePoints, the largest being 16.5, fits inside this 18 dp
     * height.
     */
    const val ridgeHeightDp: Int = 18

    val points: List<BottomNavigationRidgePoint> = listOf(
        BottomNavigationRidgePoint(0.00f, 13.2f),
        BottomNavigationRidgePoint(0.07f, 9.1f),
        BottomNavigationRidgePoint(0.16f, 15.8f),
        BottomNavigationRidgePoint(0.25f, 3.1f),
        BottomNavigationRidgePoint(0.35f, 10.8f),
        BottomNavigationRidgePoint(0.44f, 5.4f),
        BottomNavigationRidgePoint(0.53f, 14.9f),
        BottomNavigationRidgePoint(0.62f, 7.2f),
        BottomNavigationRidgePoint(0.70f, 16.1f),
        BottomNavigationRidgePoint(0.79f, 4.2f),
        BottomNavigationRidgePoint(0.87f, 11.7f),
        BottomNavigationRidgePoint(0.94f, 8.6f),
        BottomNavigationRidgePoint(1.00f, 13.5f),
    )

    /**
     * Each texture y is the matching ridge y plus 0.4 to 0.6; for example, 13.2 becomes 13.7 and
     * 16.1 becomes 16.5.
     */
    val texturePoints: List<BottomNavigationRidgePoint> = listOf(
        BottomNavigationRidgePoint(0.00f, 13.7f),
        BottomNavigationRidgePoint(0.07f, 9.55f),
        BottomNavigationRidgePoint(0.16f, 16.25f),
        BottomNavigationRidgePoint(0.25f, 3.7f),
        BottomNavigationRidgePoint(0.35f, 11.35f),
        BottomNavigationRidgePoint(0.44f, 5.9f),
        BottomNavigationRidgePoint(0.53f, 15.35f),
        BottomNavigationRidgePoint(0.62f, 7.75f),
        BottomNavigationRidgePoint(0.70f, 16.5f),
        BottomNavigationRidgePoint(0.79f, 4.8f),
        BottomNavigationRidgePoint(0.87f, 12.2f),
        BottomNavigationRidgePoint(0.94f, 9.1f),
        BottomNavigationRidgePoint(1.00f, 14.0f),
    )

    /**
     * The thickest entries fall on the lowest ridge y values, for example 2.40 at y 3.1 and 2.20
     * at y 4.2.
     */
    val pointThicknesses: List<Float> = listOf(
        0.80f, 1.10f, 0.90f, 2.40f, 1.25f, 2.05f,
        0.95f, 1.55f, 0.85f, 2.20f, 1.15f, 1.40f, 0.80f,
    )
    val textureThicknesses: List<Float> = listOf(
        0.30f, 0.36f, 0.28f, 0.56f, 0.40f, 0.50f,
        0.30f, 0.44f, 0.26f, 0.54f, 0.34f, 0.42f, 0.30f,
    )
    val exitX: List<Float> = listOf(0.18f, 0.42f, 0.24f, 0.48f, 0.22f, 0.38f, 0.31f, 0.44f, 0.20f, 0.36f, 0.27f, 0.40f)
    val entryX: List<Float> = listOf(0.34f, 0.19f, 0.43f, 0.23f, 0.39f, 0.25f, 0.46f, 0.22f, 0.35f, 0.18f, 0.41f, 0.29f)
    val exitY: List<Float> = listOf(0.15f, 0.33f, 0.22f, 0.38f, 0.17f, 0.28f, 0.41f, 0.20f, 0.35f, 0.16f, 0.30f, 0.24f)
    val entryY: List<Float> = listOf(0.27f, 0.18f, 0.35f, 0.20f, 0.42f, 0.17f, 0.30f, 0.39f, 0.21f, 0.34f, 0.19f, 0.31f)

    /**
     * Four tabs normally, five at most.
     */
    const val baseTabCount = 4
    const val maximumTabCount = 5

}
