/*
 * Chooses a channel ref: the remembered one if still listed, else the fallback if listed, else the
 * first channel; null when there are no channels.
 */
package com.privitec.racevibe.app

object StaffRadioChannelSelectionPolicy {
    fun resolve(
        channels: List<PttOperationsChannel>,
        remembered: String?,
        fallback: String?,
    ): String? {
        if (channels.isEmpty()) return null
        channels.firstOrNull { it.channelRef == remembered }?.let { return it.channelRef }
        channels.firstOrNull { it.channelRef == fallback }?.let { return it.channelRef }
        return channels.first().channelRef
    }
}
