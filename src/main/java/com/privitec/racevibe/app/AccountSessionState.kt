/*
 * Models the account session as restoring, signed out, signed in with a summary, or failed with a
 * retained-session flag.
 */
package com.privitec.racevibe.app

sealed interface AccountSessionState {
    data object Restoring : AccountSessionState

    data object SignedOut : AccountSessionState

    data class SignedIn(val summary: AccountSummary) : AccountSessionState

    data class Failed(
        val failure: AccountFailure,
        val persistedSessionRetained: Boolean,
    ) : AccountSessionState
}
