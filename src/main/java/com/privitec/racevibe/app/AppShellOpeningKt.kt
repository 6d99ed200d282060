@file:JvmName("AppShellOpeningKt")

package com.privitec.racevibe.app

// Layout constants for the opening cover.
private const val MarkZ = 9_000f
private const val BrandPaddingDp = 4
private const val BrandCornerDp = 10
private const val CoverZDp = 2
