package com.privitec.racevibe.app

/**
 * Pure rendering for the allow-listed field-diagnostics lines. Kept apart from
 * the logger so every line is assertable on the JVM: nothing here touches
 * `android.util.Log` or takes a context, and identifiers are classified before
 * they are written so an unrecognised identifier can never reach a log line.
 */
object PttDiagnosticLine {

    /** Shape of an identifier that may be echoed as-is. */
    private val OpaqueShape = Regex("^[A-Za-z0-9][A-Za-z0-9_.:-]{0,63}$")

    /** Emitted once per screen binding; the event id is written only as a classified reference. */
    fun operationsBound(eventId: String?, state: PttOperationsState): String =
        listOf(
            "event=operations_bound",
            "event_id=${reference(eventId)}",
            "loading=${state.loading}",
            "failure=${state.failure?.name ?: "none"}",
            "role=${state.context?.assignment?.role?.name ?: "none"}",
            "channels=${state.context?.channels?.size ?: 0}",
            "can_speak=${state.context?.capabilities?.canSpeak ?: false}",
            "active_session=${state.context?.activeSession != null}",
        ).joinToString(" ")

    /** Every outcome is named so a field run is explainable without the phone. */
    fun joinRequested(
        eventId: String?,
        channelRef: String?,
        microphoneGranted: Boolean,
        outcome: PttVisibleStartOutcome,
    ): String =
        listOf(
            "event=join_requested",
            "event_id=${reference(eventId)}",
            "channel_ref=${reference(channelRef)}",
            "mic_granted=$microphoneGranted",
            "outcome=${outcome.name}",
        ).joinToString(" ")

    /**
     * Carries only the event reference; the leave has no outcome to report.
     */
    fun leaveRequested(eventId: String?): String =
        listOf(
            "event=leave_requested",
            "event_id=${reference(eventId)}",
        ).joinToString(" ")

    /**
     * A missing generation renders as -1. Whoever is speaking is rendered as
     * presence only.
     */
    fun liveState(snapshot: PttLiveSnapshot): String =
        listOf(
            "event=live_state",
            "state=${snapshot.state.name}",
            "floor=${snapshot.floor.name}",
            "fault=${snapshot.fault?.name ?: "none"}",
            "recovery=${snapshot.recovery?.stage?.name ?: "none"}",
            "generation=${snapshot.generation ?: -1}",
            "event_id=${reference(snapshot.eventId)}",
            "channel_ref=${reference(snapshot.channelRef)}",
            "speaker=${presence(snapshot.speakerLabel.isNullOrBlank().not())}",
        ).joinToString(" ")

    /** An operator folding a different event's prepared panel is surfaced, never hidden. */
    fun panelFolded(panelEventId: String?, runningEventId: String?): String =
        listOf(
            "event=panel_folded_other_event",
            "panel_event_id=${reference(panelEventId)}",
            "running_event_id=${reference(runningEventId)}",
        ).joinToString(" ")

    /**
     * Whether a start was accepted and whether a usable configuration existed at
     * that instant. No configuration object and no gesture detail follow this token.
     */
    fun shiftActivation(
        result: PttStartAttemptResult,
        configurationUsable: Boolean,
        speakerLabelPresent: Boolean = false,
    ): String =
        listOf(
            "event=shift_activation",
            "result=${result.name}",
            "configuration_usable=$configurationUsable",
            "speaker_label=${presence(speakerLabelPresent)}",
        ).joinToString(" ")

    /**
     * Only these two fixed tokens can come out, so label text never reaches a line.
     */
    private fun presence(value: Boolean): String = if (value) "present" else "none"

    /** Opaque ids are echoed; anything else shaped like a name, URL or token is redacted. */
    private fun reference(value: String?): String =
        when {
            // Null renders as "none", the same token other absent fields use.
            value == null -> "none"
            // Empty is kept apart from null so the line shows which one arrived.
            value.isEmpty() -> "empty"
            // Ids over 32 characters are redacted even when they fit the 64-character shape, so 32
            // is the effective limit.
            value.length > 32 -> "(redacted)"
            // Only a leading letter or digit followed by letters, digits, '_', '.', ':' or '-'
            // passes; a space, '/', '@' or a leading '-' redacts.
            !OpaqueShape.matches(value) -> "(redacted)"
            else -> value
        }
}
