package com.privitec.racevibe.app

/**
 * Presentation policy for the permanent race exit. The button is shown for
 * every phase except the final-drain wait, where it appears only once the
 * grace period after the finish request has passed (or when the clock reads
 * earlier than the request).
 */
object RaceExitPolicy {
    const val FinishingGraceMs = 15_000L

    /**
     * If nowMs is left at its default of Long.MAX_VALUE, the grace period always counts as passed.
     */
    fun showsExitButton(
        phase: RunnerTrackingLifecyclePhase,
        finishRequestedAtMs: Long? = null,
        nowMs: Long = Long.MAX_VALUE,
    ): Boolean = when (phase) {
        RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING -> {
            // With no request time the button shows. A clock reading earlier than the request also
            // shows it instead of waiting. Requested at 1_000, the button is hidden until 16_000.
            finishRequestedAtMs == null ||
                nowMs < finishRequestedAtMs ||
                nowMs - finishRequestedAtMs >= FinishingGraceMs
        }
        // There is no else branch, so a new phase fails to compile until it gets an explicit
        // choice.
        RunnerTrackingLifecyclePhase.STARTING,
        RunnerTrackingLifecyclePhase.ACTIVE,
        RunnerTrackingLifecyclePhase.COMPLETED,
        RunnerTrackingLifecyclePhase.READY,
        is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE,
        is RunnerTrackingLifecyclePhase.FAILED,
        -> true
    }
}
