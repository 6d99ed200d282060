/*
 * Three flags for whether listening, speaking and closing one's own session are allowed.
 */
package com.privitec.racevibe.app

data class PttOperationsCapabilities(
    val canListen: Boolean,
    val canSpeak: Boolean,
    val canCloseOwnSession: Boolean
)
