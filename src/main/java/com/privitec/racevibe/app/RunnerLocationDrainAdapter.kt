/*
 * Adapts the encrypted outbox to the final-drain interface that the finish coordinator uses. It
 * uploads batches until the server has accepted the frozen final sequence. Summary counts and
 * freeze or adopt calls pass straight to the outbox.
 */
package com.privitec.racevibe.app

internal class RunnerLocationDrainAdapter(
    private val outbox: EncryptedRunnerLocationOutbox,
    private val uploader: RunnerLocationBatchUploadService,
    private val tokenProvider: () -> String,
    private val batteryProvider: () -> RunnerBatterySnapshot,
    private val dropKeyProvider: () -> String? = { null },
    private val onCommitted: (RunnerLocationUploadReceipt, RunnerLocationOutboxSummary) -> Unit =
        { _, _ -> },
) : RunnerTrackingFinalOutbox {
    override fun freezeFinalSequence(): Long = outbox.freezeFinalSequence()

    override fun adoptServerAccepted(serverAcceptedThroughSequence: Long): Long =
        outbox.adoptServerAccepted(serverAcceptedThroughSequence)

    override fun pendingSampleCount(): Int = outbox.summary().pendingSampleCount

    // Works batch by batch: with 10 accepted and 25 expected, a batch 11–20 moves accepted to 20
    // and a batch 21–25 moves it to 25, then the loop stops. If no batch is available earlier, it
    // returns the lower value. Upload or acknowledge failures propagate to the caller.
    override fun drainThrough(expectedFinalSequence: Long): Long {
        if (expectedFinalSequence < 0) {
            throw RunnerLocationOutboxException(
                RunnerLocationOutboxFailure.INVALID_BINDING,
            )
        }
        var accepted = outbox.summary().acceptedThroughSequence
        while (accepted < expectedFinalSequence) {
            val batch = outbox.acquireBatch(batteryProvider.invoke()) ?: break
            val receipt = uploader.upload(
                body = batch.body,
                expectedPointCount = batch.pointCount,
                expectedThroughSequence = batch.lastSequence,
                token = tokenProvider.invoke(),
                runnerDropKey = runCatching { dropKeyProvider.invoke() }
                    .getOrElse { null },
            )
            // Acknowledges before onCommitted, so the callback sees the updated summary.
            outbox.acknowledge(batch, receipt)
            onCommitted(receipt, outbox.summary())
            accepted = receipt.acceptedThroughSequence
        }
        return accepted
    }
}
