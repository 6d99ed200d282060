/*
 * Lists the seven failure kinds an AnnouncementException can carry.
 */
package com.privitec.racevibe.app

enum class AnnouncementFailure {
    NOT_CONFIGURED,
    INVALID_SESSION,
    NETWORK_UNAVAILABLE,
    ROUTE_UNAVAILABLE,
    SERVICE_UNAVAILABLE,
    RESPONSE_REJECTED,
    STORAGE_UNAVAILABLE,
}
