/*
 * Runs the purge and the two conditional clears in order, then attempts to stop the owned service
 * last. Each failure is caught, so later steps still run, and the result is true only if all four
 * steps succeed.
 */
package com.privitec.racevibe.app

object RunnerExactServiceCleanupPolicy {
    fun cleanup(
        purgeScoped: () -> Unit,
        clearRuntimeIfMatches: () -> Unit,
        clearFinishIfMatches: () -> Unit,
        stopOwnedService: () -> Unit,
    ): Boolean {
        var succeeded = true
        try {
            runCatching(purgeScoped).onFailure { succeeded = false }
            runCatching(clearRuntimeIfMatches).onFailure { succeeded = false }
            // Finish confirmation is cleared independently of the earlier steps' outcome.
            runCatching(clearFinishIfMatches).onFailure { succeeded = false }
        } finally {
            runCatching(stopOwnedService).onFailure { succeeded = false }
        }
        return succeeded
    }
}
