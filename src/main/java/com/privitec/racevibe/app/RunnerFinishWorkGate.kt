/*
 * Coalesces finish work requests. Each request marks work as pending, but it returns true only
 * when no attempt is queued or the queued one is at least staleAfterMs old, which lets a stuck
 * attempt be requeued. attemptFinished frees the queue slot and clears pending only when the
 * attempt completed.
 */
package com.privitec.racevibe.app

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class RunnerFinishWorkGate(
    initiallyPending: Boolean = false,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val staleAfterMs: Long = StaleAfterMs,
) {
    val pending = AtomicBoolean(initiallyPending)
    private val queued = AtomicBoolean(false)
    private val queuedAtMs = AtomicLong(0L)

    fun request(): Boolean {
        pending.set(true)
        if (queued.compareAndSet(false, true)) {
            queuedAtMs.set(nowMs())
            return true
        }
        if (nowMs() - queuedAtMs.get() < staleAfterMs) return false
        queuedAtMs.set(nowMs())
        return true
    }

    fun attemptFinished(completed: Boolean) {
        if (completed) pending.set(false)
        queued.set(false)
    }

    companion object {
        const val StaleAfterMs = 90_000L
    }
}
