package com.privitec.racevibe.app

/**
 * This canSpeak applies to one channel and is stored apart from
 * PttOperationsCapabilities.canSpeak.
 */
internal data class PttOperationsChannel(
    val channelRef: String,
    val canSpeak: Boolean
)
