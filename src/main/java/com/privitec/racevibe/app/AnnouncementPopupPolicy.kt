/*
 * Chooses which announcement popup to show next and records the user's acknowledgement in an
 * immutable ledger. next keeps only popup types that are active at nowMs, orders them, and returns
 * the first one that canPresent allows. record returns a new ledger with that notice's entry
 * replaced and a receipt queued in a bounded outbox. Because nothing is mutated, a later next call
 * only sees an acknowledgement if it is given the ledger that record returned.
 */
package com.privitec.racevibe.app

object AnnouncementPopupPolicy {
    /**
     * The outbox holds at most this many receipts, and takeLast drops the oldest ones first.
     */
    const val MaximumOutbox = 50

    fun next(
        notices: List<AnnouncementNotice>,
        ledger: AnnouncementLedger,
        nowMs: Long,
        deferred: Boolean,
    ): AnnouncementNotice? {
        // A deferred call shows nothing, whatever the ledger holds.
        if (deferred) return null
        // Higher priority comes first, and equal priorities fall back to ascending noticeId so the
        // choice is deterministic. For example, priority 5 wins over 3, and two priority-5 notices
        // are ordered by id.
        return notices
            .asSequence()
            .filter {
                it.type == AnnouncementType.POPUP ||
                    it.type == AnnouncementType.URGENT_POPUP
            }
            .filter { it.isActive(nowMs) }
            .sortedWith(
                compareByDescending<AnnouncementNotice> { it.priority }
                    .thenBy { it.key.noticeId },
            )
            .firstOrNull { canPresent(it, ledger, nowMs) }
    }

    fun canPresent(
        notice: AnnouncementNotice,
        ledger: AnnouncementLedger,
        nowMs: Long,
    ): Boolean {
        val entry = ledger.entry(notice.key)
        return when (notice.type) {
            // A plain popup shows only until it has been opened or dismissed once, and a missing
            // entry counts as never acknowledged.
            AnnouncementType.POPUP -> entry?.openedAtMs == null && entry?.dismissedAtMs == null
            AnnouncementType.URGENT_POPUP -> {
                val previous = entry?.lastPresentedAtMs
                // Example: with previous = 1000 and repeatAfterMs = 500, the popup shows again at
                // 1500 but not at 1400. At 900 it stays hidden because the clock is behind the
                // last presentation.
                val repeatAfterMs = notice.repeatAfterMs
                // Without a previous presentation or a repeat interval the popup may always show.
                previous == null ||
                    repeatAfterMs == null ||
                    (nowMs >= previous && nowMs - previous >= repeatAfterMs)
            }
            // List and banner notices never qualify as popups.
            AnnouncementType.LIST, AnnouncementType.BANNER -> false
        }
    }

    fun record(
        ledger: AnnouncementLedger,
        notice: AnnouncementNotice,
        action: AnnouncementAckAction,
        nowMs: Long,
    ): AnnouncementLedger {
        val previous = ledger.entry(notice.key)
        val entry = when (action) {
            // openedAtMs keeps the first open time, while lastPresentedAtMs is refreshed on every
            // open.
            AnnouncementAckAction.OPENED -> AnnouncementLedgerEntry(
                notice.key,
                openedAtMs = previous?.openedAtMs ?: nowMs,
                dismissedAtMs = previous?.dismissedAtMs,
                lastPresentedAtMs = nowMs,
            )
            // Dismissal overwrites dismissedAtMs but leaves lastPresentedAtMs unchanged, so urgent
            // repeat timing counts only from opens.
            AnnouncementAckAction.DISMISSED -> AnnouncementLedgerEntry(
                notice.key,
                openedAtMs = previous?.openedAtMs,
                dismissedAtMs = nowMs,
                lastPresentedAtMs = previous?.lastPresentedAtMs,
            )
        }
        val receipt = AnnouncementAckReceipt(notice.key, action, nowMs)
        // A receipt with the same key and action is not queued twice, and the earlier timestamp is
        // kept.
        val outbox = if (
            ledger.outbox.any { it.key == receipt.key && it.action == receipt.action }
        ) {
            ledger.outbox
        } else {
            (ledger.outbox + receipt).takeLast(MaximumOutbox)
        }
        // The old entry is removed and the new one appended, so each key has at most one entry and
        // it moves to the end.
        return AnnouncementLedger(
            entries = ledger.entries.filterNot { it.key == notice.key } + entry,
            outbox = outbox,
        )
    }
}
