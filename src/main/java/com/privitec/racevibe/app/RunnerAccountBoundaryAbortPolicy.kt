/*
 * Tears down runner state at an account boundary. A loaded outbox binding drives the purge and
 * checkpoint clearing first. Runtime, finish and service stop then run in every case, and a
 * failure only clears the completeness flag.
 */
package com.privitec.racevibe.app

internal object RunnerAccountBoundaryAbortPolicy {
    /** Targeted cleanup is best-effort: a failure must not block stopping the service. */
    fun abort(
        load: () -> RunnerLocationOutboxBinding?,
        purgeOutbox: (RunnerLocationOutboxBinding) -> Unit,
        clearCheckpoint: (RunnerLocationOutboxBinding) -> Unit,
        clearRuntime: () -> Unit,
        clearFinish: () -> Unit,
        stopService: () -> Unit,
    ): Boolean {
        var complete = true
        try {
            // A failed load is treated as no binding, so targeted cleanup is skipped.
            val binding = runCatching { load() }.getOrElse {
                complete = false
                null
            }
            if (binding != null) {
                // The call sits left of && so it still runs after an earlier failure.
                complete = runCatching { purgeOutbox(binding) }.isSuccess && complete
                complete = runCatching { clearCheckpoint(binding) }.isSuccess && complete
            }
        } finally {
            complete = runCatching { clearRuntime() }.isSuccess && complete
            complete = runCatching { clearFinish() }.isSuccess && complete
            complete = runCatching { stopService() }.isSuccess && complete
        }
        // True only if every attempted step succeeded; a successful null load still counts as
        // complete.
        return complete
    }
}
