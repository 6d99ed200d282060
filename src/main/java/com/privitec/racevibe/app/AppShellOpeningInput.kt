/*
 * Carries the five conditions that AppShellOpeningPolicy.mode checks; ANIMATED results only when
 * every one favours motion.
 */
package com.privitec.racevibe.app

internal data class AppShellOpeningInput(
    val firstProcessLaunch: Boolean,
    val hasSavedActivityState: Boolean,
    val isRootHome: Boolean,
    val deterministicCapture: Boolean,
    val motionAllowed: Boolean,
)
