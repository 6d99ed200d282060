/*
 * Moderation failure causes, each given a message resource by failureText.
 */
package com.privitec.racevibe.app

enum class RunnerCheerModerationFailure {
    INVALID_INPUT, INVALID_SESSION, NOT_FOUND, RATE_LIMITED,
    NETWORK_UNAVAILABLE, SERVICE_UNAVAILABLE, RESPONSE_REJECTED
}
