/*
 * Builds the JSON request bodies that start and finish a runner tracking session, and strictly
 * checks the server's start, duty start, finish and error replies. Each reply parser reads at most
 * MaximumBytes through StrictJson and requires an exact key set and schema version 1. It parses
 * the outcome enum, checks the ids against the caller's expected values, and returns null on any
 * mismatch instead of throwing. Course sessions must echo the fixed sample and upload periods.
 * Duty sessions under DutyCourseId may carry any periods that periodsAccepted allows.
 */
package com.privitec.racevibe.app

import java.util.UUID
import org.json.JSONObject

internal object RunnerTrackingLifecycleContract {
    /**
     * Duty start replies carry no course_id, so dutyStartReceipt fills in this value as the
     * receipt's course.
     */
    const val DutyCourseId = "STAFF"
    const val MinimumPeriodMs = 1_000
    /**
     * 21_600_000 ms is six hours, the upper bound for either duty period.
     */
    const val MaximumPeriodMs = 21_600_000
    /**
     * Non-duty sessions must use exactly these periods, both in periodsAccepted and in
     * startReceipt.
     */
    const val SampleAfterMs = 30_000
    const val UploadAfterMs = 60_000
    /**
     * Size cap handed to StrictJson.objectValue for every reply parsed here.
     */
    const val MaximumBytes = 32 * 1024

    /**
     * Requires exactly 64 lowercase hex characters after the prefix, so uppercase hex is rejected.
     */
    private val SessionRef = Regex("rvtrack_[a-f0-9]{64}")
    private val StartReceiptKeys = setOf(
        "schema_version", "outcome", "session_ref", "event_id", "course_id", "state",
        "started_at_ms", "next_sample_after_ms", "next_upload_after_ms"
    )
    /**
     * May appear on top of StartReceiptKeys, and nothing else may.
     */
    private val StartReceiptOptionalKeys = setOf("accepted_through_sequence")
    /**
     * Same as StartReceiptKeys but without course_id or accepted_through_sequence.
     */
    private val DutyStartReceiptKeys = setOf(
        "schema_version", "outcome", "session_ref", "event_id", "state",
        "started_at_ms", "next_sample_after_ms", "next_upload_after_ms"
    )
    private val FinishReceiptKeys = setOf(
        "schema_version", "outcome", "session_ref", "event_id", "course_id", "state",
        "started_at_ms", "finished_at_ms", "expected_final_sequence", "accepted_through_sequence"
    )
    /**
     * An error body must hold exactly these two keys to be treated as a drain report.
     */
    private val ErrorKeys = setOf("error_code", "accepted_through_sequence")

    /**
     * For duty, sample 5000 with upload 60000 passes, but sample 5000 with upload 3000 fails
     * because upload may not be shorter than sample. Every other course must be exactly 30000 and
     * 60000.
     */
    fun periodsAccepted(courseId: String, sampleAfterMs: Int, uploadAfterMs: Int) =
        if (courseId == DutyCourseId) {
            sampleAfterMs in MinimumPeriodMs..MaximumPeriodMs &&
                sampleAfterMs <= uploadAfterMs &&
                uploadAfterMs in sampleAfterMs..MaximumPeriodMs
        } else {
            sampleAfterMs == SampleAfterMs && uploadAfterMs == UploadAfterMs
        }

    /**
     * A UUID without dashes gives 32 lowercase hex characters, so the id is 38 characters long and
     * passes validRequestId.
     */
    fun requestId() = "rvreq_" + UUID.randomUUID().toString().replace("-", "").lowercase()

    /**
     * isLetterOrDigit also accepts non-ASCII Unicode letters and digits.
     */
    fun validRequestId(value: String) =
        value.length in 16..96 &&
            value.all { it.isLetterOrDigit() || it == '_' || it == '-' }

    fun validSessionRef(value: String) = SessionRef.matches(value)

    /**
     * Returns null rather than a body when the id fails validRequestId, so callers must handle the
     * missing body.
     */
    fun startRequest(clientRequestId: String): ByteArray? {
        if (!validRequestId(clientRequestId)) return null
        return JSONObject()
            .put("schema_version", 1)
            .put("client_request_id", clientRequestId)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Sequence zero is allowed; only negative values are rejected.
     */
    fun finishRequest(clientRequestId: String, expectedFinalSequence: Long): ByteArray? {
        if (!validRequestId(clientRequestId) || expectedFinalSequence < 0) return null
        return JSONObject()
            .put("schema_version", 1)
            .put("client_request_id", clientRequestId)
            .put("expected_final_sequence", expectedFinalSequence)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun startReceipt(
        bytes: ByteArray,
        expectedEventId: String,
        expectedCourseId: String
    ): RunnerTrackingSessionReceipt? {
        // Bad expected ids make the whole parse return null before the bytes are read.
        if (!RunnerIdentityDecoder.validSlug(expectedEventId) ||
            !RunnerIdentityDecoder.validSlug(expectedCourseId)) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, StartReceiptKeys, StartReceiptOptionalKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != 1L) return null
        val outcome = (root.opt("outcome") as? String)?.let {
            // valueOf throws on an unknown name; runCatching turns that into null, so the receipt
            // is rejected.
            runCatching { RunnerTrackingStartOutcome.valueOf(it) }.getOrNull()
        } ?: return null
        val sessionRef = (root.opt("session_ref") as? String)
            ?.takeIf(::validSessionRef) ?: return null
        val eventId = (root.opt("event_id") as? String)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val courseId = (root.opt("course_id") as? String)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val startedAt = StrictJson.strictLong(root.opt("started_at_ms"))
            ?.takeIf { it > 0 } ?: return null
        // opt returns the raw value, so state must be the exact string ACTIVE.
        if (eventId != expectedEventId || courseId != expectedCourseId ||
            root.opt("state") != "ACTIVE") return null
        // A course session whose reply announces other periods is rejected, even if
        // periodsAccepted would allow them for duty.
        if (StrictJson.strictLong(root.opt("next_sample_after_ms")) != SampleAfterMs.toLong() ||
            StrictJson.strictLong(root.opt("next_upload_after_ms")) != UploadAfterMs.toLong()) return null
        // Optional key: absent means no sequence yet, present but invalid rejects the receipt.
        val acceptedThrough = if (root.has("accepted_through_sequence")) {
            StrictJson.strictLong(root.opt("accepted_through_sequence"))
                ?.takeIf { it >= 0 } ?: return null
        } else {
            null
        }
        // The constants passed here equal the values just checked in the reply.
        return RunnerTrackingSessionReceipt(
            outcome,
            sessionRef,
            eventId,
            courseId,
            startedAt,
            SampleAfterMs,
            UploadAfterMs,
            acceptedThrough
        )
    }

    fun dutyStartReceipt(
        bytes: ByteArray,
        expectedEventId: String
    ): RunnerTrackingSessionReceipt? {
        if (!RunnerIdentityDecoder.validSlug(expectedEventId)) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        // No optional keys are allowed here, so accepted_through_sequence makes a duty reply
        // invalid.
        if (!StrictJson.exactKeys(root, DutyStartReceiptKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != 1L) return null
        val outcome = (root.opt("outcome") as? String)?.let {
            runCatching { RunnerTrackingStartOutcome.valueOf(it) }.getOrNull()
        } ?: return null
        val sessionRef = (root.opt("session_ref") as? String)
            ?.takeIf(::validSessionRef) ?: return null
        val eventId = (root.opt("event_id") as? String)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val startedAt = StrictJson.strictLong(root.opt("started_at_ms"))
            ?.takeIf { it > 0 } ?: return null
        val sampleAfter = StrictJson.strictLong(root.opt("next_sample_after_ms"))
            ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: return null
        val uploadAfter = StrictJson.strictLong(root.opt("next_upload_after_ms"))
            ?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: return null
        // The periods are checked only after both have fit into Int.
        if (eventId != expectedEventId ||
            root.opt("state") != "ACTIVE" ||
            !periodsAccepted(DutyCourseId, sampleAfter, uploadAfter)) return null
        return RunnerTrackingSessionReceipt(
            outcome,
            sessionRef,
            eventId,
            DutyCourseId,
            startedAt,
            sampleAfter,
            uploadAfter,
            null
        )
    }

    fun finishReceipt(
        bytes: ByteArray,
        expectedEventId: String,
        expectedCourseId: String,
        expectedSessionRef: String,
        expectedFinalSequence: Long,
        expectedStartedAtMs: Long? = null
    ): RunnerTrackingFinishReceipt? {
        // expectedStartedAtMs is optional. When it is given, it must be positive and must later
        // equal started_at_ms.
        if (!RunnerIdentityDecoder.validSlug(expectedEventId) ||
            !RunnerIdentityDecoder.validSlug(expectedCourseId) ||
            !validSessionRef(expectedSessionRef) ||
            expectedFinalSequence < 0 ||
            expectedStartedAtMs?.let { it <= 0 } == true) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, FinishReceiptKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != 1L) return null
        val outcome = (root.opt("outcome") as? String)?.let {
            runCatching { RunnerTrackingFinishOutcome.valueOf(it) }.getOrNull()
        } ?: return null
        val sessionRef = (root.opt("session_ref") as? String)
            ?.takeIf(::validSessionRef) ?: return null
        val eventId = (root.opt("event_id") as? String)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val courseId = (root.opt("course_id") as? String)
            ?.takeIf(RunnerIdentityDecoder::validSlug) ?: return null
        val startedAt = StrictJson.strictLong(root.opt("started_at_ms"))
            ?.takeIf { it > 0 } ?: return null
        val finishedAt = StrictJson.strictLong(root.opt("finished_at_ms"))
            ?.takeIf { it >= startedAt } ?: return null
        val expected = StrictJson.strictLong(root.opt("expected_final_sequence"))
            ?.takeIf { it >= 0 } ?: return null
        val accepted = StrictJson.strictLong(root.opt("accepted_through_sequence"))
            ?.takeIf { it >= 0 } ?: return null
        // Both the echoed final sequence and the accepted sequence must equal the caller's value,
        // so only a fully drained finish yields a receipt. A partial drain comes back as an error
        // body read by drainIncompleteSequence.
        if (sessionRef != expectedSessionRef ||
            eventId != expectedEventId ||
            courseId != expectedCourseId ||
            root.opt("state") != "FINISHED" ||
            expected != expectedFinalSequence ||
            accepted != expectedFinalSequence ||
            expectedStartedAtMs?.let { startedAt != it } == true) return null
        return RunnerTrackingFinishReceipt(
            outcome,
            sessionRef,
            eventId,
            courseId,
            startedAt,
            finishedAt,
            expected,
            accepted
        )
    }

    /**
     * Returns the server's accepted sequence only when the body is exactly a
     * final_drain_incomplete error; any other body, or a negative sequence, gives null.
     */
    fun drainIncompleteSequence(bytes: ByteArray): Long? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, ErrorKeys) ||
            root.opt("error_code") != "final_drain_incomplete") return null
        return StrictJson.strictLong(root.opt("accepted_through_sequence"))
            ?.takeIf { it >= 0 }
    }
}
