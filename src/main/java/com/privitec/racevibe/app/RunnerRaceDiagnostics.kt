/*
 * Writes race-day diagnostic records to logcat at info level, under a single tag. Each public
 * function passes its arguments unchanged to the RunnerRaceDiagnosticLine function of the same
 * name, then hands the finished string to write. All screening and null handling therefore happens
 * in that formatter. The exception is reveal, which builds its record inline from numbers and a
 * boolean only.
 */
package com.privitec.racevibe.app

import android.util.Log

/**
 * Race-day diagnostics. One stable logcat tag so the trail is grep-able; the
 * lines carry opaque tokens and states only.
 */
internal object RunnerRaceDiagnostics {
    /**
     * Every record carries this tag, so filtering logcat on it shows the whole trail. Renaming it
     * breaks any existing grep or filter built on the old value.
     */
    const val Tag = "RaceVibeRACE"

    /**
     * Records a hold action with the current phase and elapsed time. The formatter screens action
     * and phase.
     */
    fun hold(
        action: String,
        phase: String,
        elapsedMs: Long,
    ) {
        write(RunnerRaceDiagnosticLine.hold(action, phase, elapsedMs))
    }

    fun startOutcome(
        outcome: String,
        resumedLocally: Boolean,
    ) {
        write(RunnerRaceDiagnosticLine.startOutcome(outcome, resumedLocally))
    }

    fun finishRequested(
        eventId: String?,
        handoff: Boolean,
    ) {
        write(RunnerRaceDiagnosticLine.finishRequested(eventId, handoff))
    }

    fun finishHandoffBlocked(gate: String) {
        write(RunnerRaceDiagnosticLine.finishHandoffBlocked(gate))
    }

    fun serviceCommand(
        action: String,
        accepted: Boolean,
        gate: String,
    ) {
        write(RunnerRaceDiagnosticLine.serviceCommand(action, accepted, gate))
    }

    fun finishEnqueued(
        queued: Boolean,
        pendingSamples: Int,
    ) {
        write(RunnerRaceDiagnosticLine.finishEnqueued(queued, pendingSamples))
    }

    /**
     * The arguments are passed in the formatter's exact order. Two are Strings and one is a
     * nullable String, so a swap would still compile but would fill the wrong keys.
     */
    fun finishAttempt(
        outcome: String,
        serverConfirmed: Boolean,
        serverAcceptedSequence: Long?,
        failure: String?,
        parity: String,
        pendingSamples: Int,
    ) {
        write(
            RunnerRaceDiagnosticLine.finishAttempt(
                outcome,
                serverConfirmed,
                serverAcceptedSequence,
                failure,
                parity,
                pendingSamples,
            ),
        )
    }

    /**
     * errorCode is tokenized by the formatter. A null status or error is logged as "none".
     */
    fun finishHttp(
        status: Int?,
        errorCode: String?,
        expectedFinalSequence: Long,
    ) {
        write(RunnerRaceDiagnosticLine.finishHttp(status, errorCode, expectedFinalSequence))
    }

    fun heartbeat(
        status: Int?,
        errorCode: String?,
        accepted: Long?,
    ) {
        write(RunnerRaceDiagnosticLine.heartbeat(status, errorCode, accepted))
    }

    fun cheerSheet(
        action: String,
        visible: Int,
    ) {
        write(RunnerRaceDiagnosticLine.cheerSheet(action, visible))
    }

    fun cheerRead(
        marked: Int,
        unreadBefore: Int,
        unreadAfter: Int,
    ) {
        write(RunnerRaceDiagnosticLine.cheerRead(marked, unreadBefore, unreadAfter))
    }

    fun cheerSummary(
        total: Int,
        unread: Int,
        dot: Boolean,
        filteredOut: Int,
    ) {
        write(RunnerRaceDiagnosticLine.cheerSummary(total, unread, dot, filteredOut))
    }

    fun cheerInboxLoaded(
        loaded: Int,
        unread: Int,
        changed: Boolean,
    ) {
        write(RunnerRaceDiagnosticLine.cheerInboxLoaded(loaded, unread, changed))
    }

    fun cheerAck(
        path: String,
        stored: Int,
        opened: Int,
    ) {
        write(RunnerRaceDiagnosticLine.cheerAck(path, stored, opened))
    }

    fun serviceStopping(reason: String) {
        write(RunnerRaceDiagnosticLine.serviceStopping(reason))
    }

    fun finishRetryArmed(
        attempt: Int,
        delayMs: Long,
    ) {
        write(RunnerRaceDiagnosticLine.finishRetryArmed(attempt, delayMs))
    }

    /**
     * eventId goes through the formatter's reference rule, which allows at most 32 characters.
     */
    fun finishRetry(
        eventId: String?,
        settled: Boolean,
        expectedFinalSequence: Long,
    ) {
        write(RunnerRaceDiagnosticLine.finishRetry(eventId, settled, expectedFinalSequence))
    }

    fun locationUpdatesRequested(provider: String) {
        write(RunnerRaceDiagnosticLine.locationUpdatesRequested(provider))
    }

    fun locationSample(
        accepted: Boolean,
        rejectedReason: String?,
    ) {
        write(RunnerRaceDiagnosticLine.locationSample(accepted, rejectedReason))
    }

    fun drainTick(
        source: String,
        pendingSamples: Int,
    ) {
        write(RunnerRaceDiagnosticLine.drainTick(source, pendingSamples))
    }

    fun uploadSkipped(
        reason: String,
        pendingSamples: Int,
    ) {
        write(RunnerRaceDiagnosticLine.uploadSkipped(reason, pendingSamples))
    }

    fun uploadAttempt(
        points: Int,
        status: Int?,
        errorCode: String?,
        timingDeltaMs: Long?,
    ) {
        write(RunnerRaceDiagnosticLine.uploadAttempt(points, status, errorCode, timingDeltaMs))
    }

    /**
     * This record skips RunnerRaceDiagnosticLine. Adding a String parameter here would bypass
     * redaction unless it is routed through that formatter.
     */
    fun reveal(
        scrollY: Int,
        anchorTop: Int,
        scrolled: Boolean,
        attempt: Int,
    ) {
        write("event=reveal_preparation scroll_y=$scrollY anchor_top=$anchorTop scrolled=$scrolled attempt=$attempt")
    }

    /**
     * Every public function ends up here, so changing the log level or the destination means
     * editing only this method.
     */
    private fun write(line: String) {
        // runCatching swallows any exception from Log.i, such as android.util.Log not being
        // available on a plain JVM. A failed log call therefore never reaches the caller, and the
        // record is silently lost.
        runCatching { Log.i(Tag, line) }
    }
}
