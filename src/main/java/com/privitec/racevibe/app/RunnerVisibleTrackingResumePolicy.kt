/*
 * Decides whether a tracking session can be resumed and, if so, builds the location outbox binding
 * for it. It returns null unless the signed-in account, session lease, scoped identity and stored
 * checkpoint all agree and every receipt field matches the lifecycle contract; there is no partial
 * result.
 */
package com.privitec.racevibe.app

internal object RunnerVisibleTrackingResumePolicy {
    /**
     * Checks run in order: signed-in session, lease account, identity account, course readiness
     * and active phase, then the checkpoint, its receipt and the device id. The first failing
     * check returns null.
     */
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
        val lease = sessionLease?.takeIf { it.accountRef == signedIn.summary.accountRef } ?: return null
        val scopedIdentity = scoped
            ?.takeIf { it.accountRef == signedIn.summary.accountRef }
            ?.takeIf { courseReady }
            ?.takeIf { phase == RunnerTrackingLifecyclePhase.ACTIVE }
            ?: return null
        val stored = checkpoint ?: return null
        val receipt = stored.sessionReceipt ?: return null
        // Only schema versions 2 and 3 pass, and version 3 also needs startAttempted. A lease
        // epoch that differs from the checkpoint's, a completed checkpoint, or sample and upload
        // intervals that differ from the contract constants all block resume.
        if (
            stored.schemaVersion !in 2..3 ||
            (stored.schemaVersion == 3 && !stored.startAttempted) ||
            stored.sessionEpoch != lease.sessionEpoch ||
            !RunnerTrackingLifecycleContract.validRequestId(stored.startRequestId) ||
            stored.accountRef != scopedIdentity.accountRef ||
            stored.eventId != scopedIdentity.identity.eventId ||
            stored.courseId != scopedIdentity.identity.courseId ||
            stored.completed ||
            receipt.eventId != scopedIdentity.identity.eventId ||
            receipt.courseId != scopedIdentity.identity.courseId ||
            !RunnerTrackingLifecycleContract.validSessionRef(receipt.sessionRef) ||
            receipt.startedAtMs <= 0L ||
            receipt.sampleAfterMs != RunnerTrackingLifecycleContract.SampleAfterMs ||
            receipt.uploadAfterMs != RunnerTrackingLifecycleContract.UploadAfterMs ||
            !validDeviceId(deviceId)
        ) {
            return null
        }
        // The epoch comes from the lease, which the check above has already matched against the
        // checkpoint.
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
