package com.privitec.racevibe.app

/**
 * Pairs the binding's account with its own session epoch.
 */
private fun RunnerLocationOutboxBinding.accountLease() =
    AccountSessionLease(accountRef, sessionEpoch)
