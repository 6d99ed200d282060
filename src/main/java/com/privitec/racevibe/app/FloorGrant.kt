/*
 * Immutable value pairing a generation number with a lease expiry in milliseconds.
 */
package com.privitec.racevibe.app

data class FloorGrant(
    val generation: Int,
    val leaseExpiresAtMs: Long,
)
