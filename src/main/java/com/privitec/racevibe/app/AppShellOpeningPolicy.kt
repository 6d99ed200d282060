package com.privitec.racevibe.app

// Fixed timing of the opening motion.
internal object AppShellOpeningPolicy {
    // Time the cover stays closed before the reveal starts.
    const val closedHoldMs = 800L

    /**
     * The ridge reveal spans 32 to 212ms, well before the body's 1010ms delay.
     */
    const val ridgeRevealDelayMs = 32L
    const val ridgeRevealDurationMs = 180L

    const val bodyRevealDelayMs = 1_010L
    const val bodyRevealDurationMs = 240L
    /**
     * totalMs is 800 + 1010 + 240 = 2050ms, and durationMs leaves out the closed hold (1250ms).
     */
    const val totalMs = closedHoldMs + bodyRevealDelayMs + bodyRevealDurationMs
    const val durationMs = bodyRevealDelayMs + bodyRevealDurationMs

    // The opening mark is 76dp and the settled mark 36dp.
    const val openingMarkDp = 76
    const val settledMarkDp = 36

    const val ExtraDeterministicCapture = "racevibe_deterministic_capture"

    fun mode(input: AppShellOpeningInput): AppShellOpeningMode =
        if (
            input.firstProcessLaunch &&
            !input.hasSavedActivityState &&
            input.isRootHome &&
            !input.deterministicCapture &&
            input.motionAllowed
        ) {
            AppShellOpeningMode.ANIMATED
        } else {
            AppShellOpeningMode.IMMEDIATE
        }
}
