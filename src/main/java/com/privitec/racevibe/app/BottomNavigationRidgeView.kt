/*
 * Builds the bottom bar ridge from BottomNavigationPresentationPolicy's lists, anchored to the
 * bottom and filled with the navigation surface color. Opacities depend on a colorized flag:
 * keyline 0.19 versus 0.17, and texture 0.17 versus 0.40.
 */
package com.privitec.racevibe.app

import android.content.Context

class BottomNavigationRidgeView(context: Context) : NavigationRidgeView(
    context = context,
    points = BottomNavigationPresentationPolicy.points,
    pointThicknesses = BottomNavigationPresentationPolicy.pointThicknesses,
    texturePoints = BottomNavigationPresentationPolicy.texturePoints,
    textureThicknesses = BottomNavigationPresentationPolicy.textureThicknesses,
    exitX = BottomNavigationPresentationPolicy.exitX,
    entryX = BottomNavigationPresentationPolicy.entryX,
    exitY = BottomNavigationPresentationPolicy.exitY,
    entryY = BottomNavigationPresentationPolicy.entryY,
    colorRes = R.color.rv_navigation_surface,
    bottomAnchored = true,
    keylineOpacity = { colorized -> if (colorized) 0.19f else 0.17f },
    textureOpacity = { colorized -> if (colorized) 0.17f else 0.40f },
)
