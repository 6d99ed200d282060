/*
 * Holds one parsed runner delivery response: its status, paging cursor and more-flag, received
 * cheer items, revoked cheer references and the wait before the next sync.
 */
package com.privitec.racevibe.app

data class RunnerCheerDeliveryManifest(
    val status: RunnerCheerManifestStatus,
    val eventId: String?,
    val mailboxRevision: Long?,
    val nextCursor: String?,
    val hasMore: Boolean,
    val items: List<ReceivedCheer>,
    val revokedCheerRefs: List<String>,
    val nextSyncAfterMs: Long,
) {
    /** Legible text cheers. */
    val textItems: List<ReceivedCheer> get() = items.filter { it.content is RunnerCheerContent.Text }
}
