package com.privitec.racevibe.app

import android.util.Log

/**
 * Writes the field-diagnostics lines rendered by [PttDiagnosticLine] to the
 * log under [Tag]. Which fields each line may carry, and how identifiers are
 * redacted, is fixed by [PttDiagnosticLine].
 */
object PttFieldDiagnostics {
    const val Tag = "RaceVibePTT"

    // Live state and panel folds are written only when the line changes.
    // Bindings re-emit unconditionally.
    private var lastLiveLine: String? = null
    /**
     * Kept apart from lastLiveLine so interleaved live and fold lines never suppress each other.
     */
    private var lastFoldLine: String? = null

    fun operationsBound(eventId: String?, state: PttOperationsState) {
        write(PttDiagnosticLine.operationsBound(eventId, state))
    }

    fun joinRequested(
        eventId: String?,
        channelRef: String?,
        microphoneGranted: Boolean,
        outcome: PttVisibleStartOutcome,
    ) {
        write(PttDiagnosticLine.joinRequested(eventId, channelRef, microphoneGranted, outcome))
    }

    fun leaveRequested(eventId: String?) {
        write(PttDiagnosticLine.leaveRequested(eventId))
    }

    /**
     * Whether an activation was accepted and, as [configurationUsable], whether a usable
     * configuration existed at that instant. Speaker presence is reported,
     * never the name behind it.
     */
    fun shiftActivation(
        result: PttStartAttemptResult,
        configurationUsable: Boolean,
        speakerLabelPresent: Boolean = false,
    ) {
        write(
            PttDiagnosticLine.shiftActivation(
                result = result,
                configurationUsable = configurationUsable,
                speakerLabelPresent = speakerLabelPresent,
            ),
        )
    }

    /**
     * Makes the compare, store and write one step, so two threads can't both pass the check with
     * the same line.
     */
    @Synchronized
    fun liveState(snapshot: PttLiveSnapshot) {
        val line = PttDiagnosticLine.liveState(snapshot)
        // Only a repeat of the immediately previous line is dropped; any changed field, such as
        // generation, writes again.
        if (line == lastLiveLine) return
        lastLiveLine = line
        write(line)
    }

    @Synchronized
    fun panelFolded(panelEventId: String?, runningEventId: String?) {
        val line = PttDiagnosticLine.panelFolded(panelEventId, runningEventId)
        if (line == lastFoldLine) return
        lastFoldLine = line
        write(line)
    }

    /**
     * Every line goes at info level under one tag, so a single filter on Tag collects them all.
     */
    private fun write(line: String) {
        Log.i(Tag, line)
    }
}
