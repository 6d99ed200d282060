/*
 * Failure categories carried by StaffRoleException when a staff role is loaded.
 */
package com.privitec.racevibe.app

enum class StaffRoleFailure {
    INVALID_SESSION,
    RATE_LIMITED,
    NETWORK_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
}
