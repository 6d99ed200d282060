/*
 * Holds the cheers, optional mailbox revision and pending delivered refs of one bound inbox.
 * visible returns a newly sorted list on each access and leaves cheers in stored order.
 */
package com.privitec.racevibe.app

data class RunnerCheerInboxState(
    val binding: RunnerCheerInboxBinding,
    val cheers: List<InboxCheer> = emptyList(),
    val mailboxRevision: Long? = null,
    val pendingDeliveredRefs: List<String> = emptyList(),
) {
    // Highest sequence first.
    val visible: List<InboxCheer>
        get() = cheers.sortedByDescending { it.sequence }
}
