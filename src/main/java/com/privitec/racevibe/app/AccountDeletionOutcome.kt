/*
 * Distinguishes the possible results of deleting an account.
 */
package com.privitec.racevibe.app

sealed interface AccountDeletionOutcome {
    data object Deleted : AccountDeletionOutcome
    data object SignedOut : AccountDeletionOutcome
    /**
     * Reports a cleanup failure and whether the persisted credential was retained.
     */
    data class CleanupFailed(
        val failure: AccountFailure,
        val persistedCredentialRetained: Boolean,
    ) : AccountDeletionOutcome

    data class Failed(val failure: AccountFailure) : AccountDeletionOutcome
}
