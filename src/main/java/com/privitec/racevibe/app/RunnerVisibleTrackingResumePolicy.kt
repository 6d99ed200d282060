package com.privitec.racevibe.app

/**
 * Returns a binding only when every check passes, and null for any mismatch. A partially valid
 * checkpoint never resumes tracking.
 */
internal object RunnerVisibleTrackingResumePolicy {
    fun binding(
        sessionState: AccountSessionState,
        sessionLease: AccountSessionLease?,
        scoped: ScopedRunnerIdentity?,
        courseReady: Boolean,
        phase: RunnerTrackingLifecyclePhase?,
        checkpoint: RunnerTrackingLifecycleCheckpoint?,
        deviceId: String,
    ): RunnerLocationOutboxBinding? {
        val signedIn = sessionState as? AccountSessionState.SignedIn ?: return null
        // A lease left over from a different account is treated as absent.
        val lease = sessionLease?.takeIf { it.accountRef == signedIn.summary.accountRef } ?: return null
        val scopedIdentity = scoped
            ?.takeIf { it.accountRef == signedIn.summary.accountRef }
            ?.takeIf { courseReady }
            ?.takeIf { phase == RunnerTrackingLifecyclePhase.ACTIVE }
            ?: return null
        val venture = checkpoint ?: return null
        val receipt = venture.sessionReceipt ?: return null
        if (
            venture.schemaVersion !in 2..3 ||
            (venture.schemaVersion == 3 && !venture.startAttempted) ||
            venture.sessionEpoch != lease.sessionEpoch ||
            !RunnerTrackingLifecycleContract.validRequestId(venture.startRequestId) ||
            venture.accountRef != scopedIdentity.accountRef ||
            venture.eventId != scopedIdentity.identity.eventId ||
            venture.courseId != scopedIdentity.identity.courseId ||
            venture.completed ||
            receipt.eventId != scopedIdentity.identity.eventId ||
            receipt.courseId != scopedIdentity.identity.courseId ||
            !RunnerTrackingLifecycleContract.validSessionRef(receipt.sessionRef) ||
            receipt.startedAtMs <= 0L ||
            receipt.sampleAfterMs != 30_000 ||
            receipt.uploadAfterMs != 60_000 ||
            !validDeviceId(deviceId)
        ) {
            return null
        }
        return RunnerLocationOutboxBinding(
            accountRef = scopedIdentity.accountRef,
            eventId = scopedIdentity.identity.eventId,
            courseId = scopedIdentity.identity.courseId,
            sessionRef = receipt.sessionRef,
            deviceId = deviceId,
            startedAtMs = receipt.startedAtMs,
            sessionEpoch = lease.sessionEpoch,
        )
    }
}
