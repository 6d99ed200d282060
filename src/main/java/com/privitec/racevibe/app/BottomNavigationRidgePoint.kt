/*
 * One ridge vertex: horizontal position as a fraction of width, height in dp.
 */
package com.privitec.racevibe.app

data class BottomNavigationRidgePoint(
    val xFraction: Float,
    val yDp: Float,
)
