package com.privitec.racevibe.app

/**
 * Receipt queued in the ledger outbox until it is acknowledged to the server.
 */
data class AnnouncementAckReceipt(
    val key: AnnouncementKey,
    val action: AnnouncementAckAction,
    val occurredAtMs: Long,
)
