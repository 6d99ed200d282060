package com.privitec.racevibe.app

private data class FloorGrant(
    val generation: Int,
    val leaseExpiresAtMs: Long,
)
