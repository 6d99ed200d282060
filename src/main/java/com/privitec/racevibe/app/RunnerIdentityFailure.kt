/*
 * Failure reasons that RunnerIdentityCoordinator records per event and rethrows.
 */
package com.privitec.racevibe.app

enum class RunnerIdentityFailure {
    INVALID_SESSION,
    VERIFICATION_REQUIRED,
    VERIFICATION_FAILED,
    RATE_LIMITED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
}
