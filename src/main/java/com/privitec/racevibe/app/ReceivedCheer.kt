/*
 * Holds one received cheer with sender, unlock details and creation time; toString reports only
 * the sequence and whether a sender name exists.
 */
package com.privitec.racevibe.app

data class ReceivedCheer(
    val sequence: Long,
    val cheerRef: String,
    val content: RunnerCheerContent,
    val senderDisplayName: String?,
    val unlockKind: RunnerCheerUnlockKind,
    val visitId: String?,
    val unlockState: RunnerCheerUnlockState,
    val createdAtMs: Long,
) {
    /**
     * Null for Audio content, since only Text carries a body.
     */
    val text: String? get() = (content as? RunnerCheerContent.Text)?.body

    override fun toString(): String =
        "ReceivedCheer(sequence=$sequence, named=${senderDisplayName != null}, redacted=true)"
}
