package com.privitec.racevibe.app

/**
 * Non-secret evidence of what a held shift pinned. No token is part of this;
 * `channelRef` is the channel alias.
 */
internal data class PttShiftIdentity(
    val eventId: String?,
    val channelRef: String,
    val speakerLabelPresent: Boolean = false,
)
