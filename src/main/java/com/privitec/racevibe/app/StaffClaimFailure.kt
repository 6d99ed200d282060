/*
 * Six failure kinds a staff claim can end with, carried by StaffClaimException.
 */
package com.privitec.racevibe.app

enum class StaffClaimFailure {
    CLAIM_REFUSED,
    INVALID_SESSION,
    RATE_LIMITED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
}
