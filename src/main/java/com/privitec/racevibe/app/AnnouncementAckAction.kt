package com.privitec.racevibe.app

/**
 * The action recorded on an AnnouncementAckReceipt.
 */
enum class AnnouncementAckAction(val wire: String) {
    OPENED("OPENED"),
    DISMISSED("DISMISSED"),
}
