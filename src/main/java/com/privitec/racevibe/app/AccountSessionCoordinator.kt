package com.privitec.racevibe.app

/**
 * Invalid credential fields make the lease constructor throw IllegalArgumentException.
 */
private fun AccountCredential.lease(): AccountSessionLease =
    AccountSessionLease(accountRef = accountRef, sessionEpoch = sessionEpoch)
