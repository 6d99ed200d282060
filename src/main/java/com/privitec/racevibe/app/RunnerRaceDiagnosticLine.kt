/*
 * Builds one-line diagnostic records as space-separated key=value pairs, with one function per
 * event kind and an event= field first. Each function lists all of its keys, so a record always
 * has the same fields: a null becomes "none", -1 or "unknown", and numbers and booleans are
 * written as they are. Free-text strings go through token or reference, which pass short values
 * matching OpaqueShape and turn anything else into "(redacted)". The object keeps no state, so its
 * functions can be called in any order from any caller.
 */
package com.privitec.racevibe.app

import kotlin.text.Regex

/**
 * Pure formatting for the race-day diagnostics trail. Every free-text input is
 * emitted as an opaque token or redacted outright.
 */
internal object RunnerRaceDiagnosticLine {
    /**
     * The first character must be a letter or digit, followed by at most 63 letters, digits or the
     * characters _ . : -, so 64 characters at most. Spaces and '=' never match, which keeps a
     * record splittable on spaces. For example "resume_ok" passes and "bad value" does not.
     */
    private val OpaqueShape = Regex("""^[A-Za-z0-9][A-Za-z0-9_.:-]{0,63}$""")

    /**
     * elapsedMs is written raw, so a negative or very large value shows up as it is; only action
     * and phase are screened.
     */
    fun hold(action: String, phase: String, elapsedMs: Long): String =
        listOf(
            "event=hold",
            "action=${token(action)}",
            "phase=${token(phase)}",
            "elapsed_ms=$elapsedMs",
        ).joinToString(" ")

    fun startOutcome(outcome: String, resumedLocally: Boolean): String =
        listOf(
            "event=start_outcome",
            "outcome=${token(outcome)}",
            "resumed_locally=$resumedLocally",
        ).joinToString(" ")

    /**
     * The event id goes through reference, not token, so a missing id ("none") and an empty id
     * ("empty") stay distinguishable in the trail.
     */
    fun finishRequested(eventId: String?, handoff: Boolean): String =
        listOf(
            "event=finish_requested",
            "event_id=${reference(eventId)}",
            "handoff=$handoff",
        ).joinToString(" ")

    fun finishHandoffBlocked(gate: String): String =
        listOf(
            "event=finish_handoff_blocked",
            "gate=${token(gate)}",
        ).joinToString(" ")

    fun serviceCommand(
        action: String,
        accepted: Boolean,
        gate: String,
    ): String =
        listOf(
            "event=service_command",
            "action=${token(action)}",
            "accepted=$accepted",
            "gate=${token(gate)}",
        ).joinToString(" ")

    fun finishEnqueued(
        queued: Boolean,
        pendingSamples: Int,
    ): String =
        listOf(
            "event=finish_enqueued",
            "queued=$queued",
            "pending_samples=$pendingSamples",
        ).joinToString(" ")

    /**
     * A null accepted sequence is written as -1 and a null failure as "none". A non-null failure
     * is tokenized, so text containing spaces is logged as "(redacted)".
     */
    fun finishAttempt(
        outcome: String,
        serverConfirmed: Boolean,
        serverAcceptedSequence: Long?,
        failure: String?,
        parity: String,
        pendingSamples: Int,
    ): String =
        listOf(
            "event=finish_attempt",
            "outcome=${token(outcome)}",
            "server_confirmed=$serverConfirmed",
            "server_accepted=${serverAcceptedSequence ?: -1L}",
            "failure=${failure?.let { token(it) } ?: "none"}",
            "parity=${token(parity)}",
            "pending_samples=$pendingSamples",
        ).joinToString(" ")

    /**
     * A null status, for example when no HTTP response arrived, prints "none" instead of a number.
     */
    fun finishHttp(
        status: Int?,
        errorCode: String?,
        expectedFinalSequence: Long,
    ): String =
        listOf(
            "event=finish_http",
            "status=${status ?: "none"}",
            "error=${errorCode?.let { token(it) } ?: "none"}",
            "expected_final_sequence=$expectedFinalSequence",
        ).joinToString(" ")

    /**
     * Screens eventId the same way as finishRequested, so the two records can be matched by id.
     */
    fun finishRetry(
        eventId: String?,
        settled: Boolean,
        expectedFinalSequence: Long,
    ): String =
        listOf(
            "event=finish_retry",
            "event_id=${reference(eventId)}",
            "settled=$settled",
            "expected_final_sequence=$expectedFinalSequence",
        ).joinToString(" ")

    fun serviceStopping(reason: String): String =
        listOf(
            "event=service_stopping",
            "reason=${token(reason)}",
        ).joinToString(" ")

    /**
     * Only numbers are written here, so nothing in this record is redacted.
     */
    fun finishRetryArmed(
        attempt: Int,
        delayMs: Long,
    ): String =
        listOf(
            "event=finish_retry_armed",
            "attempt=$attempt",
            "delay_ms=$delayMs",
        ).joinToString(" ")

    fun locationUpdatesRequested(provider: String): String =
        listOf(
            "event=location_updates_requested",
            "provider=${token(provider)}",
        ).joinToString(" ")

    /**
     * rejectedReason is normally null for an accepted sample and is then written as "none".
     */
    fun locationSample(
        accepted: Boolean,
        rejectedReason: String?,
    ): String =
        listOf(
            "event=location_sample",
            "accepted=$accepted",
            "rejected_reason=${rejectedReason?.let { token(it) } ?: "none"}",
        ).joinToString(" ")

    /**
     * Uses the key "pending", while the finish events use "pending_samples", so a search for queue
     * depth has to cover both keys.
     */
    fun drainTick(
        source: String,
        pendingSamples: Int,
    ): String =
        listOf(
            "event=drain_tick",
            "source=${token(source)}",
            "pending=$pendingSamples",
        ).joinToString(" ")

    fun uploadSkipped(
        reason: String,
        pendingSamples: Int,
    ): String =
        listOf(
            "event=upload_skipped",
            "reason=${token(reason)}",
            "pending=$pendingSamples",
        ).joinToString(" ")

    /**
     * A missing timing delta prints "unknown" instead of "none", unlike status and error in the
     * same record.
     */
    fun uploadAttempt(
        points: Int,
        status: Int?,
        errorCode: String?,
        timingDeltaMs: Long?,
    ): String =
        listOf(
            "event=upload_attempt",
            "points=$points",
            "status=${status ?: "none"}",
            "error=${errorCode?.let { token(it) } ?: "none"}",
            "timing_delta_ms=${timingDeltaMs ?: "unknown"}",
        ).joinToString(" ")

    /**
     * A null accepted value is written as -1, the same convention used by finishAttempt.
     */
    fun heartbeat(
        status: Int?,
        errorCode: String?,
        accepted: Long?,
    ): String =
        listOf(
            "event=heartbeat",
            "status=${status ?: "none"}",
            "error=${errorCode?.let { token(it) } ?: "none"}",
            "accepted=${accepted ?: -1L}",
        ).joinToString(" ")

    fun cheerSheet(
        action: String,
        visible: Int,
    ): String =
        listOf(
            "event=cheer_sheet",
            "action=${token(action)}",
            "visible=$visible",
        ).joinToString(" ")

    fun cheerRead(
        marked: Int,
        unreadBefore: Int,
        unreadAfter: Int,
    ): String =
        listOf(
            "event=cheer_read",
            "marked=$marked",
            "unread_before=$unreadBefore",
            "unread_after=$unreadAfter",
        ).joinToString(" ")

    fun cheerSummary(
        total: Int,
        unread: Int,
        dot: Boolean,
        filteredOut: Int,
    ): String =
        listOf(
            "event=cheer_summary",
            "total=$total",
            "unread=$unread",
            "dot=$dot",
            "filtered_out=$filteredOut",
        ).joinToString(" ")

    /**
     * The event name written is "cheer_inbox", not the function's name.
     */
    fun cheerInboxLoaded(
        loaded: Int,
        unread: Int,
        changed: Boolean,
    ): String =
        listOf(
            "event=cheer_inbox",
            "loaded=$loaded",
            "unread=$unread",
            "changed=$changed",
        ).joinToString(" ")

    /**
     * Only path is screened; stored and opened are raw counts.
     */
    fun cheerAck(
        path: String,
        stored: Int,
        opened: Int,
    ): String =
        listOf(
            "event=cheer_ack",
            "path=${token(path)}",
            "stored=$stored",
            "opened=$opened",
        ).joinToString(" ")

    /**
     * The 48-character cap is tighter than the 64 the regex allows, so a value of 49 to 64 valid
     * characters is still "(redacted)". For example a 50-character id gives "(redacted)".
     */
    private fun token(value: String): String =
        if (value.length <= 48 && OpaqueShape.matches(value)) value else "(redacted)"

    /**
     * Allows at most 32 characters, tighter than token, and labels null and empty separately.
     */
    private fun reference(value: String?): String =
        when {
            value == null -> "none"
            // This branch is needed because an empty string would fail OpaqueShape, which requires
            // a first character, and would otherwise print "(redacted)".
            value.isEmpty() -> "empty"
            value.length > 32 || !OpaqueShape.matches(value) -> "(redacted)"
            else -> value
        }
}
