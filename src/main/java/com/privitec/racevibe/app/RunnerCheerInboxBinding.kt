/*
 * Pairs an account reference with an event ID, and valid reports whether both pass their format
 * checks.
 */
package com.privitec.racevibe.app

data class RunnerCheerInboxBinding(
    val accountRef: String,
    val eventId: String,
) {
    val valid: Boolean
        get() = AccountIdentifier.isAccountRef(accountRef) && RunnerCheerDeliveryPolicy.eventId(eventId)
}
