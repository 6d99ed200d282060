package com.privitec.racevibe.app

/**
 * Serialises service Activation. Returns ALREADY_ACTIVE if another Activation
 * is already claimed. `startForeground` runs BEFORE `activate`, so a failure to
 * enter the foreground rejects the activation and the runtime is never
 * activated.
 */
object PttServiceActivation {
    /**
     * Synchronized on the object, so overlapping attempt calls run one at a time and cannot both
     * pass the claim check.
     */
    @Synchronized
    fun attempt(
        startForeground: () -> Unit,
        sink: PttFloorInputSink,
        accountBound: Boolean = false,
    ): PttStartAttemptResult {
        // Returns before startForeground, so a duplicate attempt neither re-enters the foreground
        // nor rejects the existing activation.
        if (PttShiftRuntime.claimAlreadyActive()) return PttStartAttemptResult.ALREADY_ACTIVE
        try {
            startForeground()
            PttShiftRuntime.activate(sink, accountBound = accountBound)
            return PttStartAttemptResult.ACTIVATED
        } catch (error: SecurityException) {
            // A denied foreground start: drop the activation and report REJECTED.
            PttShiftRuntime.rejectActivation()
            return PttStartAttemptResult.REJECTED
        } catch (error: IllegalStateException) {
            // Same contract for a foreground start refused with an IllegalStateException.
            PttShiftRuntime.rejectActivation()
            return PttStartAttemptResult.REJECTED
        }
    }
}
