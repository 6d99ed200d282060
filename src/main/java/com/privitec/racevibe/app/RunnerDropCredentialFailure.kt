/*
 * The ways that obtaining, checking or storing a runner drop credential can fail.
 */
package com.privitec.racevibe.app

internal enum class RunnerDropCredentialFailure {
    INVALID_BINDING,
    INVALID_SESSION,
    AUTHORIZATION_REJECTED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
    STORAGE_UNAVAILABLE,
}
