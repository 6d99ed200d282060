/*
 * Loads an event's operations context and publishes each step as a StateFlow. A mutex keeps bind()
 * calls from running at the same time. currentConfiguration() combines the latest published
 * context with a freshly read token and display name. It returns null whenever no context is
 * published, which after bind is every path except a Loaded outcome.
 */
package com.privitec.racevibe.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PttAccountOperationsRuntime(
    val controlUrl: String,
    val deviceRef: String,
    private val transport: PttOperationsTransport,
    // Supplies the member's display name for the runtime configuration.
    private val displayName: () -> String? = { null },
    private val bearer: () -> String?,
) {
    // The transport call runs while the lock is held, so a later bind cannot publish before an
    // earlier one finishes.
    private val gate = Mutex()
    private val published = MutableStateFlow(PttOperationsState())
    val states: StateFlow<PttOperationsState> = published.asStateFlow()

    suspend fun bind(eventId: String?, signedIn: Boolean) = gate.withLock {
        // A null event clears the state without a failure, even when signed in. A known event
        // while signed out gives SIGN_IN_REQUIRED.
        if (!signedIn || eventId == null) {
            published.value = PttOperationsState(
                eventId = eventId,
                failure = if (eventId == null) null else PttOperationsFailure.SIGN_IN_REQUIRED,
            )
            return@withLock
        }
        if (!PttOperationsPolicy.eventId(eventId)) {
            published.value = PttOperationsState(eventId, failure = PttOperationsFailure.PROTOCOL_VIOLATION)
            return@withLock
        }
        // A stored token that fails the session-token check is treated like no token.
        val credential = bearer()?.takeIf(AccountIdentifier::isSessionToken)
        if (credential == null) {
            published.value = PttOperationsState(eventId, failure = PttOperationsFailure.SIGN_IN_REQUIRED)
            return@withLock
        }
        // Each assignment replaces the whole state, so any earlier context is dropped while
        // loading.
        published.value = PttOperationsState(eventId, loading = true)
        published.value = when (val outcome = transport.load(eventId, deviceRef, credential)) {
            is PttOperationsOutcome.Loaded -> PttOperationsState(eventId, context = outcome.context)
            is PttOperationsOutcome.Failed -> PttOperationsState(eventId, failure = outcome.reason)
        }
    }

    /** A fresh configuration using the account credential current at this moment. */
    fun currentConfiguration(channelRef: String? = null): PttRuntimeConfiguration? {
        val credential = bearer()?.takeIf(AccountIdentifier::isSessionToken) ?: return null
        val context = published.value.context ?: return null
        return context.runtimeConfiguration(
            controlUrl = controlUrl,
            bearer = credential,
            deviceRef = deviceRef,
            channelRef = channelRef,
            // The display name is normalised before it goes into the configuration.
            speakerLabel = displayName()?.let(AccountInputPolicy::displayName),
        )
    }
}
