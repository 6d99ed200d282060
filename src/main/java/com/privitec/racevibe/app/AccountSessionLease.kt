/*
 * Pairs an account reference with a session epoch and rejects malformed values at construction.
 */
package com.privitec.racevibe.app

data class AccountSessionLease(val accountRef: String, val sessionEpoch: String) {
    init {
        require(AccountIdentifier.isAccountRef(accountRef))
        require(AccountSessionEpoch.isValid(sessionEpoch))
    }
}
