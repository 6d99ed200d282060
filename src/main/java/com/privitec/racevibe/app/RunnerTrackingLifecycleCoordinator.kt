/*
 * Drives one runner tracking session through start, final outbox drain and finish, and saves a
 * checkpoint after each checkpoint change so that a restart can resume where it stopped. At
 * construction it loads the stored checkpoint only if it matches this account, session epoch,
 * event and course; otherwise it builds a fresh one, and it derives the starting phase from
 * whichever it keeps. startOrResume reuses a stored unsettled receipt or calls service.start with
 * the checkpoint's request id. finishAfterConfirmedHold needs a start receipt; it freezes the
 * outbox's final sequence, drains the outbox and submits finish with bounded retries, and it
 * settles locally when the server cannot confirm.
 */
package com.privitec.racevibe.app

internal class RunnerTrackingLifecycleCoordinator(
    private val accountRef: String,
    private val sessionEpoch: String,
    private val identity: RunnerIdentity,
    private val service: RunnerTrackingLifecycleService,
    private val tokenProvider: () -> String,
    private val outbox: RunnerTrackingFinalOutbox,
    private val checkpointStore: RunnerTrackingCheckpointStore,
    private val settledSession: (String) -> Boolean = { false },
    private val newRequestId: () -> String = RunnerTrackingLifecycleContract::requestId,
) {
    // This runs before the checkpoint initializer below, so an invalid account ref or epoch throws
    // IllegalArgumentException before the store is read.
    init {
        require(AccountIdentifier.isAccountRef(accountRef))
        require(AccountSessionEpoch.isValid(sessionEpoch))
    }

    var phase: RunnerTrackingLifecyclePhase = RunnerTrackingLifecyclePhase.READY
        private set
    // A stored checkpoint that fails validCheckpoint is discarded. The fresh replacement is not
    // saved here; it is first saved when startOrResume calls persist.
    private var checkpoint = (checkpointStore.load()?.takeIf(::validCheckpoint)
        ?: RunnerTrackingLifecycleCheckpoint(
            accountRef = accountRef,
            sessionEpoch = sessionEpoch,
            eventId = identity.eventId,
            courseId = identity.courseId,
            startRequestId = newRequestId().also {
                require(RunnerTrackingLifecycleContract.validRequestId(it))
            },
        )).also {
        // Order matters: completed wins over a receipt, and a receipt wins over startAttempted.
        // For example, a crash after the start attempt was saved but before a receipt arrived
        // resumes as STARTING.
        phase = when {
            it.completed -> RunnerTrackingLifecyclePhase.COMPLETED
            it.sessionReceipt != null -> RunnerTrackingLifecyclePhase.ACTIVE
            it.startAttempted -> RunnerTrackingLifecyclePhase.STARTING
            else -> RunnerTrackingLifecyclePhase.READY
        }
    }

    fun currentCheckpoint(): RunnerTrackingLifecycleCheckpoint = checkpoint

    fun startOrResume(): RunnerTrackingLifecyclePhase {
        // ACTIVE or COMPLETED returns unchanged unless the stored receipt's session ref is
        // reported settled. A null receipt also returns early, because the null from let is not
        // true.
        if (checkpoint.sessionReceipt?.sessionRef?.let(settledSession) != true &&
            (phase == RunnerTrackingLifecyclePhase.COMPLETED ||
                phase == RunnerTrackingLifecyclePhase.ACTIVE)
        ) return phase
        phase = RunnerTrackingLifecyclePhase.STARTING
        // The start marker is saved before any network call, so a retry after a crash reuses the
        // same startRequestId. A save failure here is outside the try and reaches the caller.
        checkpoint = checkpoint.copy(
            schemaVersion = 3,
            startAttempted = true,
        )
        persist()
        try {
            // An unsettled stored receipt is reused without calling the service.
            val preparedLocal = checkpoint.sessionReceipt
                ?.takeUnless { settledSession(it.sessionRef) }
            // A settled receipt resets the finish fields and takes a new request id. The let then
            // yields null, so control falls through to service.start; with no receipt at all it
            // does so as well.
            val localReceipt = preparedLocal
                ?: checkpoint.sessionReceipt?.let {
                    // The stored receipt is settled: start over with a new request id.
                    checkpoint = checkpoint.copy(
                        startRequestId = newRequestId(),
                        sessionReceipt = null,
                        finishRequestId = null,
                        expectedFinalSequence = null,
                        completed = false,
                    )
                    persist()
                    null
                }
            val receipt = localReceipt
                ?: service.start(
                    identity.eventId,
                    identity.courseId,
                    checkpoint.startRequestId,
                    tokenProvider(),
                )
            // Locally reused receipts are checked too, against the current identity.
            if (!validStartReceipt(receipt)) {
                throw RunnerTrackingLifecycleException(
                    RunnerTrackingLifecycleFailure.INVALID_BINDING,
                )
            }
            // These are diagnostics only; they do not affect the phase logic.
            lastStartOutcomeName = receipt.outcome.name
            lastStartResumedLocally = localReceipt != null
            checkpoint = checkpoint.copy(sessionReceipt = receipt)
            persist()
            // A failure to adopt the server's accepted sequence is ignored, so it cannot fail an
            // otherwise valid start.
            receipt.acceptedThroughSequence?.let {
                runCatching { outbox.adoptServerAccepted(it) }
            }
            phase = RunnerTrackingLifecyclePhase.ACTIVE
        } catch (e: RunnerTrackingLifecycleException) {
            // The checkpoint keeps startAttempted, so the next call retries with the same request
            // id.
            phase = RunnerTrackingLifecyclePhase.FAILED(e.failure)
        } catch (e: Exception) {
            phase = RunnerTrackingLifecyclePhase.FAILED(
                RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE,
            )
        }
        return phase
    }

    fun finishAfterConfirmedHold(): RunnerTrackingLifecyclePhase {
        // Finish is only allowed from ACTIVE or from an earlier drain phase; any other phase is
        // returned as is.
        if (phase != RunnerTrackingLifecyclePhase.ACTIVE &&
            phase != RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING &&
            phase !is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE
        ) return phase
        // A missing receipt fails with INVALID_BINDING and leaves the checkpoint untouched.
        val start = checkpoint.sessionReceipt ?: return failedInvalidBinding()
        phase = RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING
        return try {
            // The final sequence is frozen once and saved, so every retry drains to and finishes
            // against the same number.
            val expected = checkpoint.expectedFinalSequence
                ?: outbox.freezeFinalSequence().also {
                    if (it < 0) {
                        throw RunnerTrackingLifecycleException(
                            RunnerTrackingLifecycleFailure.INVALID_BINDING,
                        )
                    }
                    checkpoint = checkpoint.copy(expectedFinalSequence = it)
                    persist()
                }
            // Only an authorization rejection escapes here; it is mapped below to INVALID_SESSION.
            drainQuietly(expected)
            // The finish request id is generated once and saved before submitting, so later
            // attempts reuse it.
            val requestId = checkpoint.finishRequestId ?: newRequestId().also { generated ->
                if (!RunnerTrackingLifecycleContract.validRequestId(generated)) {
                    throw RunnerTrackingLifecycleException(
                        RunnerTrackingLifecycleFailure.INVALID_BINDING,
                    )
                }
                checkpoint = checkpoint.copy(finishRequestId = generated)
                persist()
            }
            submitFinish(start, expected, requestId)
        } catch (e: RunnerTrackingLifecycleException) {
            // Only these transient finish failures settle locally; any other failure
            // leaves the phase failed without touching the checkpoint.
            if (e.failure is RunnerTrackingLifecycleFailure.FINAL_DRAIN_INCOMPLETE ||
                e.failure == RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE ||
                e.failure == RunnerTrackingLifecycleFailure.IDEMPOTENCY_CONFLICT
            ) {
                // If the final sequence or finish id was never stored, settleFinishLocally changes
                // nothing and the phase stays FINAL_DRAIN_PENDING.
                settleFinishLocally(checkpoint.expectedFinalSequence ?: 0L)
            } else {
                phase = RunnerTrackingLifecyclePhase.FAILED(e.failure)
                phase
            }
        } catch (e: RunnerLocationOutboxException) {
            // A rejected authorization fails the session; any other outbox failure settles
            // locally.
            if (e.failure == RunnerLocationOutboxFailure.AUTHORIZATION_REJECTED) {
                phase = RunnerTrackingLifecyclePhase.FAILED(
                    RunnerTrackingLifecycleFailure.INVALID_SESSION,
                )
                phase
            } else settleFinishLocally(checkpoint.expectedFinalSequence ?: 0L)
        } catch (e: Exception) {
            settleFinishLocally(checkpoint.expectedFinalSequence ?: 0L)
        }
    }

    private fun submitFinish(
        start: RunnerTrackingSessionReceipt,
        expected: Long,
        finishRequestId: String,
    ): RunnerTrackingLifecyclePhase {
        // This holds the accepted sequence from the previous drain-incomplete reply, so a repeated
        // value shows that the server made no progress.
        var lastHole = -1L
        // With MaximumFinishRetries = 2 this makes at most three attempts, with it running from 0
        // to 2.
        repeat(MaximumFinishRetries + 1) {
            val result = runCatching {
                service.finish(
                    identity.eventId, identity.courseId, start, expected,
                    finishRequestId, tokenProvider(),
                )
            }
            // The validity check sits outside runCatching, so an invalid receipt reaches the
            // caller's catch as INVALID_BINDING and the phase becomes FAILED.
            result.getOrNull()?.let { receipt ->
                if (!validFinishReceipt(receipt, start, expected)) {
                    throw RunnerTrackingLifecycleException(
                        RunnerTrackingLifecycleFailure.INVALID_BINDING,
                    )
                }
                checkpoint = checkpoint.copy(completed = true)
                persist()
                finishConfirmedByServer = true
                lastFinishFailureName = null
                phase = RunnerTrackingLifecyclePhase.COMPLETED
                return phase
            }
            // Any failure other than drain-incomplete is rethrown after its simple class name is
            // recorded. The caller then settles SERVICE_UNAVAILABLE or IDEMPOTENCY_CONFLICT
            // locally and fails on the rest.
            val hole = (result.exceptionOrNull() as? RunnerTrackingLifecycleException)
                ?.failure as? RunnerTrackingLifecycleFailure.FINAL_DRAIN_INCOMPLETE
                ?: throw (
                    result.exceptionOrNull()
                        ?: RunnerTrackingLifecycleException(
                            RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE,
                        )
                    ).also {
                    lastFinishFailureName =
                        ((result.exceptionOrNull() as? RunnerTrackingLifecycleException)?.failure
                            ?: result.exceptionOrNull())
                            ?.javaClass?.simpleName
                }
            val acceptedThroughSequence = hole.acceptedThroughSequence
            lastServerAcceptedSequence = acceptedThroughSequence
            lastFinishFailureName = "FINAL_DRAIN_INCOMPLETE"
            // For example, attempt 0 reports accepted through 40, so the outbox adopts 40, drains
            // and retries. If attempt 1 also reports 40, that equals lastHole and the session
            // settles locally. Attempt 2 always settles.
            if (it >= MaximumFinishRetries || acceptedThroughSequence == lastHole) {
                // Retries are used up or the server made no progress: settle locally.
                return settleFinishLocally(expected)
            }
            lastHole = acceptedThroughSequence
            runCatching { outbox.adoptServerAccepted(acceptedThroughSequence) }
            drainQuietly(expected)
        }
        return settleFinishLocally(expected)
    }

    // Marks the session completed without a server finish receipt once the final sequence and
    // finish request id are stored. finishConfirmedByServer tells the two outcomes apart.
    private fun settleFinishLocally(expected: Long): RunnerTrackingLifecyclePhase {
        // Without both stored values the session cannot be marked completed, because
        // validCheckpoint rejects a completed checkpoint that lacks them.
        if (checkpoint.expectedFinalSequence == null || checkpoint.finishRequestId == null) {
            return phase
        }
        checkpoint = checkpoint.copy(completed = true)
        persist()
        finishConfirmedByServer = false
        phase = RunnerTrackingLifecyclePhase.COMPLETED
        return phase
    }

    // Drain errors are swallowed so that finish is still attempted; only an authorization
    // rejection propagates.
    private fun drainQuietly(expected: Long) {
        try {
            outbox.drainThrough(expected)
        } catch (e: RunnerLocationOutboxException) {
            if (e.failure == RunnerLocationOutboxFailure.AUTHORIZATION_REJECTED) throw e
        } catch (e: Exception) {
            // Other drain failures are ignored.
        }
    }

    private fun persist() {
        checkpointStore.save(checkpoint)
    }

    // Only schema versions 2 and 3 are accepted. A completed checkpoint must also hold a receipt,
    // a finish request id and an expected final sequence.
    private fun validCheckpoint(value: RunnerTrackingLifecycleCheckpoint): Boolean =
        value.schemaVersion in 2 until 4 &&
            // A schema-2 checkpoint is only accepted without a start attempt.
            !(value.schemaVersion == 2 && value.startAttempted) &&
            // A schema-3 checkpoint holding a receipt must also carry the start marker.
            !(value.schemaVersion == 3 && value.sessionReceipt != null && !value.startAttempted) &&
            value.accountRef == accountRef && value.sessionEpoch == sessionEpoch &&
            value.eventId == identity.eventId && value.courseId == identity.courseId &&
            RunnerTrackingLifecycleContract.validRequestId(value.startRequestId) &&
            value.finishRequestId?.let(RunnerTrackingLifecycleContract::validRequestId) != false &&
            value.expectedFinalSequence?.let { it >= 0 } != false &&
            (value.sessionReceipt?.let { receipt ->
                receipt.eventId == identity.eventId && receipt.courseId == identity.courseId &&
                    RunnerTrackingLifecycleContract.validSessionRef(receipt.sessionRef) &&
                    receipt.startedAtMs > 0 &&
                    RunnerTrackingLifecycleContract.periodsAccepted(
                        identity.courseId, receipt.sampleAfterMs, receipt.uploadAfterMs,
                    )
            } != false) &&
            (!value.completed || (value.sessionReceipt != null && value.finishRequestId != null &&
                value.expectedFinalSequence != null))

    // These are the same receipt checks that validCheckpoint applies to a stored receipt.
    private fun validStartReceipt(value: RunnerTrackingSessionReceipt): Boolean =
        value.eventId == identity.eventId && value.courseId == identity.courseId &&
            RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) &&
            value.startedAtMs > 0 &&
            RunnerTrackingLifecycleContract.periodsAccepted(
                identity.courseId, value.sampleAfterMs, value.uploadAfterMs,
            )

    // The receipt must match the start session and report exactly the frozen sequence. For
    // example, expected 120 with acceptedThroughSequence 118 is rejected.
    private fun validFinishReceipt(
        value: RunnerTrackingFinishReceipt,
        start: RunnerTrackingSessionReceipt,
        expected: Long,
    ): Boolean =
        value.sessionRef == start.sessionRef && value.eventId == identity.eventId &&
            value.courseId == identity.courseId && value.startedAtMs == start.startedAtMs &&
            value.finishedAtMs >= value.startedAtMs &&
            value.expectedFinalSequence == expected &&
            value.acceptedThroughSequence == expected

    private fun failedInvalidBinding(): RunnerTrackingLifecyclePhase {
        phase = RunnerTrackingLifecyclePhase.FAILED(
            RunnerTrackingLifecycleFailure.INVALID_BINDING,
        )
        return phase
    }

    // The name and sequence fields record the most recent finish attempt, for diagnostics.
    var lastFinishFailureName: String? = null
        private set
    var lastServerAcceptedSequence: Long? = null
        private set

    var lastStartOutcomeName: String? = null
        private set
    var lastStartResumedLocally: Boolean = false
        private set

    private companion object {
        const val MaximumFinishRetries = 2
    }

    // This is set to true only after a validated server receipt and to false on a local settle.
    var finishConfirmedByServer: Boolean = false
        private set
}
