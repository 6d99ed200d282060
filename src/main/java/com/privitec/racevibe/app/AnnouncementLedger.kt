/*
 * Holds ledger entries plus an acknowledgement outbox, and entry returns the first entry whose key
 * matches, or null.
 */
package com.privitec.racevibe.app

data class AnnouncementLedger(
    val entries: List<AnnouncementLedgerEntry> = emptyList(),
    val outbox: List<AnnouncementAckReceipt> = emptyList(),
) {
    fun entry(key: AnnouncementKey): AnnouncementLedgerEntry? = entries.firstOrNull { it.key == key }
}
