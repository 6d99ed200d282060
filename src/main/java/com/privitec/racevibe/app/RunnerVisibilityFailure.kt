/*
 * Failure kinds that a visibility call reports through RunnerVisibilityException.
 */
package com.privitec.racevibe.app

enum class RunnerVisibilityFailure {
    INVALID_SESSION, VERIFICATION_REQUIRED, RATE_LIMITED, UNAVAILABLE, NETWORK_UNAVAILABLE, RESPONSE_REJECTED
}
