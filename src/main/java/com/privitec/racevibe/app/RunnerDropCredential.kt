/*
 * Drop key tied to one event and one account, with an absolute expiry; toString hides every field
 * value.
 */
package com.privitec.racevibe.app

data class RunnerDropCredential(
    val eventId: String,
    val accountRef: String,
    val runnerDropKey: String,
    val expiresAtMs: Long,
) {
    /**
     * Usable only when both bindings match, the key passes RunnerCheerDeliveryPolicy.dropKey and
     * expiry is later than now; with expiresAtMs 1000 and nowMs 1000 it is already unusable.
     */
    fun usable(eventId: String, accountRef: String, nowMs: Long): Boolean =
        this.eventId == eventId &&
            this.accountRef == accountRef &&
            expiresAtMs > nowMs &&
            RunnerCheerDeliveryPolicy.dropKey(runnerDropKey)

    // The drop key is never printed.
    override fun toString(): String = "RunnerDropCredential(eventBound=true, accountBound=true, redacted=true)"
}
