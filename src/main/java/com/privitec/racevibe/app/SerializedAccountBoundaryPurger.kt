/*
 * Runs a purge action on an owner thread and reports any failure as SERVICE_UNAVAILABLE. On the
 * owner thread the action runs inline; elsewhere it is dispatched and the caller waits up to
 * maximumOwnerWaitMs. A shared PENDING/RUNNING/COMPLETED/CANCELED state decides whether a caller
 * that stops waiting may cancel the queued task or must keep waiting for it to finish. Interrupts
 * received while waiting are restored before returning or throwing.
 */
package com.privitec.racevibe.app

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class SerializedAccountBoundaryPurger(
    private val isOwnerThread: () -> Boolean,
    private val dispatchToOwner: ((() -> Unit) -> Boolean),
    private val maximumOwnerWaitMs: Long = 5000L,
    private val action: () -> Unit,
) : AccountBoundaryPurger {
    override fun purge() {
        if (isOwnerThread()) {
            runCatching(action).getOrElse {
                throw AccountException(AccountFailure.SERVICE_UNAVAILABLE)
            }
            return
        }

        // The owner task runs the action only if the caller has not canceled it first;
        // the latch is released on every path of the task.
        val completed = CountDownLatch(1)
        val failed = AtomicReference<Throwable?>(null)
        val ownerExecution = AtomicReference(OwnerExecution.PENDING)
        val ownerTask: () -> Unit = {
            if (!ownerExecution.compareAndSet(OwnerExecution.PENDING, OwnerExecution.RUNNING)) {
                completed.countDown()
            } else {
                try {
                    action()
                } catch (error: Throwable) {
                    failed.set(error)
                } finally {
                    ownerExecution.set(OwnerExecution.COMPLETED)
                    completed.countDown()
                }
            }
        }
        // A refused dispatch fails at once without waiting.
        if (!dispatchToOwner(ownerTask)) throw AccountException(AccountFailure.SERVICE_UNAVAILABLE)
        var interrupted = false
        val finished = try {
            // An interrupt ends the timed wait early and is handled like a timeout.
            completed.await(maximumOwnerWaitMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            interrupted = true
            false
        }
        // Winning this CAS means the task has not started and will now skip the action, so failing
        // here leaves nothing running.
        if (!finished && ownerExecution.compareAndSet(OwnerExecution.PENDING, OwnerExecution.CANCELED)) {
            if (interrupted) Thread.currentThread().interrupt()
            throw AccountException(AccountFailure.SERVICE_UNAVAILABLE)
        }
        if (!finished) {
            // The queued owner task is mandatory after CAS fails: return only
            // when it completed, not when this caller was interrupted.
            while (true) {
                try {
                    completed.await()
                    break
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        // Only the fact of a failure is reported; the original throwable is not propagated.
        if (failed.get() != null) {
            throw AccountException(AccountFailure.SERVICE_UNAVAILABLE)
        }
    }

    /**
     * CANCELED is set only by the waiting caller, COMPLETED only by the task once the action has
     * ended.
     */
    private enum class OwnerExecution {
        PENDING,
        RUNNING,
        COMPLETED,
        CANCELED,
    }
}
