/*
 * Holds one event's decoded PTT operations snapshot and turns it into a PttRuntimeConfiguration
 * for either a named channel or a default channel.
 */
package com.privitec.racevibe.app

data class PttOperationsContext(
    val eventId: String,
    val assignment: PttOperationsAssignment?,
    val capabilities: PttOperationsCapabilities,
    val channels: List<PttOperationsChannel>,
    val activeSession: PttOperationsActiveSession?,
    val revision: String,
) {
    /**
     * Prefers the first channel that allows speaking and otherwise takes the first channel, so it
     * is null only when channels is empty.
     */
    val selectedChannel: PttOperationsChannel?
        get() = channels.firstOrNull { it.canSpeak } ?: channels.firstOrNull()

    fun runtimeConfiguration(
        controlUrl: String,
        bearer: String,
        deviceRef: String,
        channelRef: String? = null,
        speakerLabel: String? = null,
    ): PttRuntimeConfiguration? {
        // An explicit channelRef that matches no listed channel gives null and never falls back to
        // selectedChannel.
        val channel = if (channelRef != null) {
            channels.firstOrNull { it.channelRef == channelRef }
        } else {
            selectedChannel
        } ?: return null
        // Speaking needs both the event-wide capability and the channel's own flag.
        val configuration = PttRuntimeConfiguration(
            controlUrl = controlUrl,
            bearer = bearer,
            eventId = eventId,
            channelRef = channel.channelRef,
            deviceRef = deviceRef,
            canSpeak = capabilities.canSpeak && channel.canSpeak,
            authPath = PttRuntimeAuthPath.ACCOUNT,
            speakerLabel = speakerLabel,
        )
        // The result is null unless isUsable accepts the built configuration.
        return configuration.takeIf(PttRuntimeConfiguration::isUsable)
    }
}
