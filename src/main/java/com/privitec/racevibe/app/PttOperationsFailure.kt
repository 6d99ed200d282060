/*
 * Enumerates the categories of failure for PTT operations.
 */
package com.privitec.racevibe.app

enum class PttOperationsFailure {
    SIGN_IN_REQUIRED,
    INVALID_SESSION,
    ACCESS_DENIED,
    NOT_DEPLOYED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    PROTOCOL_VIOLATION,
}
