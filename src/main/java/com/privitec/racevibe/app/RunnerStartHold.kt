/*
 * Times a press-and-hold start gesture against an injected clock. begin starts a hold and returns
 * a generation token, sample reads progress only for that token, and cancel clears the hold. Every
 * begin and cancel bumps the generation, so samples that pass an older token return null.
 */
package com.privitec.racevibe.app

public class RunnerStartHold(
    private val nowMs: () -> Long,
    private val requiredMs: Long = RequiredMilliseconds,
) {
    public companion object {
        public const val RequiredMilliseconds: Long = 1_000L
        public const val CancelToleranceDp: Int = 44
    }

    private var startedAtMs: Long? = null
    private var generation: Long = 0

    public val inProgress: Boolean
        get() = startedAtMs != null

    init {
        require(requiredMs > 0)
    }

    public fun begin(): Long {
        generation += 1
        startedAtMs = nowMs()
        return generation
    }

    public fun sample(expectedGeneration: Long): RunnerStartHoldSnapshot? {
        val started = startedAtMs ?: return null
        if (expectedGeneration != generation) return null
        // If the clock goes backwards, elapsed is clamped to 0; for example, 500 ms of a 1000 ms
        // requirement gives progress 0.5, 0.5 seconds, and not completed.
        val elapsed = (nowMs() - started).coerceAtLeast(0L)
        val progress = (elapsed.toFloat() / requiredMs).coerceIn(0f, 1f)
        return RunnerStartHoldSnapshot(
            progress = progress,
            elapsedSeconds = elapsed.toFloat() / 1_000f,
            completed = elapsed >= requiredMs,
        )
    }

    public fun cancel() {
        startedAtMs = null
        generation += 1
    }
}
