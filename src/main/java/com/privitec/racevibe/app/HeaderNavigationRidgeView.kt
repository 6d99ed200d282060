/*
 * Builds the header ridge by passing the header policy's points, thicknesses, entry and exit
 * values, shadow settings and opacity functions into NavigationRidgeView, with bottomAnchored set
 * to false and the navigation surface colour.
 */
package com.privitec.racevibe.app

import android.content.Context

/**
 * Opacities are passed as function references that take the night flag, not as fixed numbers, so
 * the base class picks the day or night value.
 */
class HeaderNavigationRidgeView(context: Context) : NavigationRidgeView(
    context = context,
    points = HeaderNavigationPresentationPolicy.points,
    pointThicknesses = HeaderNavigationPresentationPolicy.pointThicknesses,
    texturePoints = HeaderNavigationPresentationPolicy.texturePoints,
    textureThicknesses = HeaderNavigationPresentationPolicy.textureThicknesses,
    exitX = HeaderNavigationPresentationPolicy.exitX,
    entryX = HeaderNavigationPresentationPolicy.entryX,
    exitY = HeaderNavigationPresentationPolicy.exitY,
    entryY = HeaderNavigationPresentationPolicy.entryY,
    colorRes = R.color.rv_navigation_surface,
    bottomAnchored = false,
    keylineOpacity = HeaderNavigationPresentationPolicy::keylineOpacity,
    textureOpacity = HeaderNavigationPresentationPolicy::textureOpacity,
    shadow = RidgeShadow(
        radiusDp = HeaderNavigationPresentationPolicy.shadowRadiusDp,
        yOffsetDp = HeaderNavigationPresentationPolicy.shadowYOffsetDp,
        opacity = HeaderNavigationPresentationPolicy::shadowOpacity,
    ),
)
