/*
 * Records when one notice revision was opened, dismissed and last presented.
 */
package com.privitec.racevibe.app

data class AnnouncementLedgerEntry(
    val key: AnnouncementKey,
    val openedAtMs: Long?,
    val dismissedAtMs: Long?,
    val lastPresentedAtMs: Long?,
)
