/*
 * Pairs a channel reference with whether speaking on that channel is allowed.
 */
package com.privitec.racevibe.app

data class PttOperationsChannel(
    val channelRef: String,
    val canSpeak: Boolean
)
