/*
 * Shows a cached identity only while signed in to the account it was loaded for.
 */
package com.privitec.racevibe.app

object RunnerIdentityVisibilityPolicy {
    fun visible(
        scoped: ScopedRunnerIdentity?,
        sessionState: AccountSessionState,
    ): ScopedRunnerIdentity? {
        val signedIn = sessionState as? AccountSessionState.SignedIn ?: return null
        // Any other session state, or a different account reference, yields null.
        return scoped?.takeIf { it.accountRef == signedIn.summary.accountRef }
    }
}
