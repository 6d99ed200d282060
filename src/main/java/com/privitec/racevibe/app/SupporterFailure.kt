/*
 * Enumerates the failure kinds that SupporterException carries and SupporterSearchRetryAction
 * passes on.
 */
package com.privitec.racevibe.app

enum class SupporterFailure {
    INVALID_INPUT,
    INVALID_SESSION,
    NOT_FOUND,
    AMBIGUOUS,
    WINDOW_CLOSED,
    LIMIT_REACHED,
    FORBIDDEN,
    RATE_LIMITED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED
}
