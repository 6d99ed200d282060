/*
 * Holds one received cheer with its moderation and read flags, plus derived sender and moderation
 * values.
 */
package com.privitec.racevibe.app

data class InboxCheer(
    val sequence: Long,
    val cheerRef: String,
    val message: String,
    val senderDisplayName: String?,
    val createdAtMs: Long,
    val reported: Boolean = false,
    val senderBlocked: Boolean = false,
    val read: Boolean = false,
    val storedAtMs: Long = 0
) {
    /**
     * Recomputed on each read, since RunnerCheerSenderPolicy.display gets the nullable name.
     */
    val displaySender: String get() = RunnerCheerSenderPolicy.display(senderDisplayName)
    val moderated: Boolean get() = reported || senderBlocked

    /**
     * Replaces the data-class string so message, cheerRef and sender name are left out of the
     * output.
     */
    override fun toString(): String =
        "InboxCheer(sequence=$sequence, moderated=$moderated, redacted=true)"
}
