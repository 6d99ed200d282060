package com.privitec.racevibe.app

object RunnerForegroundLocationPolicy {
    const val SampleAfterMs = 30_000L
    const val UploadAfterMs = 60_000L

    /** Time-only invitation to upload, given that samples are pending. */
    fun shouldUpload(
        lastAttemptAtMs: Long?,
        nowMs: Long,
        pendingSamples: Int,
        uploadAfterMs: Long = UploadAfterMs,
    ): Boolean = pendingSamples > 0 && shouldReachServer(lastAttemptAtMs, nowMs, uploadAfterMs)

    /** Time-only invitation to reach the server; it requires no pending samples. */
    fun shouldReachServer(
        lastAttemptAtMs: Long?,
        nowMs: Long,
        uploadAfterMs: Long = UploadAfterMs,
    ): Boolean {
        // A negative clock reading never invites contact; a missing last attempt always does.
        if (nowMs < 0L) return false
        return lastAttemptAtMs == null || nowMs - lastAttemptAtMs >= uploadAfterMs
    }
    /** Server-provided cadence, falling back to defaults when missing or out of range. */
    fun cadence(receipt: RunnerTrackingSessionReceipt?): Pair<Long, Long> {
        // Both values must stay under six hours plus one ms.
        val cap = 21_600_001L
        val sample = receipt?.sampleAfterMs?.toLong()?.takeIf { it in 1_000L until cap } ?: SampleAfterMs
        // Upload faster than sampling is rejected: sample 5s with upload 2s yields 5s and 60s.
        val upload = receipt?.uploadAfterMs?.toLong()?.takeIf { it >= sample && it < cap } ?: UploadAfterMs
        return sample to upload
    }
}
