/*
 * Persists a short list of unconfirmed race finishes as versioned JSON bytes through a
 * CredentialBlobBacking. Every method that touches the backing synchronizes on
 * RunnerTrackingArtifactLock, so the read-modify-write steps in record and forget see a consistent
 * list. Record validates the value, drops any entry with the same sessionRef, appends the new one,
 * keeps the newest eight and encodes. Encode returns null for invalid entries or output above 8
 * KiB. Decode returns an empty list when the root shape, schema version or entry count is wrong,
 * but skips bad entries one by one.
 */
package com.privitec.racevibe.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RunnerRaceUnconfirmedFinishStore(private val backing: CredentialBlobBacking) {
    /**
     * Writes through an AtomicUnconfirmedFinishBacking over the given file.
     */
    constructor(file: File) : this(AtomicUnconfirmedFinishBacking(file))

    fun load(): List<RunnerRaceUnconfirmedFinish> = synchronized(RunnerTrackingArtifactLock) {
        // A missing blob and bytes that fail to decode both yield an empty list.
        backing.read()?.let(::decode).orEmpty()
    }

    fun record(value: RunnerRaceUnconfirmedFinish): Boolean = synchronized(RunnerTrackingArtifactLock) {
        // Invalid input returns false before any read; with eight stored and a new sessionRef the
        // list grows to nine and takeLast drops the oldest.
        if (!valid(value)) return false
        // Replaces any entry for the same session and keeps only the newest entries.
        val retained = ((backing.read()?.let(::decode).orEmpty()
            .filterNot { it.sessionRef == value.sessionRef } + value).takeLast(MaximumEntries))
        // When encoding returns null, nothing is written and false is returned.
        backing.replace(encode(retained) ?: return false)
    }

    fun forget(sessionRef: String): Boolean = synchronized(RunnerTrackingArtifactLock) {
        // Nothing stored counts as success.
        val bytes = backing.read() ?: return true
        val retained = decode(bytes).filterNot { it.sessionRef == sessionRef }
        // Removing the last entry, or bytes that decode to nothing, clears the backing instead of
        // writing an empty list.
        if (retained.isEmpty()) backing.clear() else backing.replace(encode(retained) ?: return false)
    }

    /**
     * True while an entry for sessionRef is still stored; load takes the lock itself.
     */
    fun settled(sessionRef: String): Boolean = load().any { it.sessionRef == sessionRef }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    companion object {
        const val SchemaVersion = 1
        const val MaximumEntries = 8
        /**
         * Caps both the encoded output and the input handed to StrictJson.
         */
        const val MaximumBytes = 8 * 1024
        private val RootKeys = setOf("schema_version", "entries")
        private val EntryKeys = setOf(
            "event_id",
            "course_id",
            "session_ref",
            "finish_request_id",
            "expected_final_sequence",
            "started_at_ms"
        )

        /**
         * Event and course id lengths match the 1..96 bounds that decode checks.
         */
        fun valid(value: RunnerRaceUnconfirmedFinish): Boolean = value.eventId.length in 1..96 &&
            value.courseId.length in 1..96 &&
            RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) &&
            RunnerTrackingLifecycleContract.validRequestId(value.finishRequestId) &&
            value.expectedFinalSequence >= 0 &&
            value.startedAtMs > 0

        fun encode(values: List<RunnerRaceUnconfirmedFinish>): ByteArray? {
            if (values.any { !valid(it) }) return null
            // Strings are escaped with JSONObject.quote; numbers are written as plain literals.
            val entries = values.joinToString(",") {
                """{"event_id":${JSONObject.quote(it.eventId)},"course_id":${JSONObject.quote(it.courseId)},"session_ref":${JSONObject.quote(it.sessionRef)},"finish_request_id":${JSONObject.quote(it.finishRequestId)},"expected_final_sequence":${it.expectedFinalSequence},"started_at_ms":${it.startedAtMs}}"""
            }
            // Output above MaximumBytes yields null, so callers write nothing.
            return """{"schema_version":$SchemaVersion,"entries":[$entries]}""".toByteArray().takeIf {
                it.size <= MaximumBytes
            }
        }

        fun decode(bytes: ByteArray): List<RunnerRaceUnconfirmedFinish> {
            if (bytes.isEmpty()) return emptyList()
            val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return emptyList()
            // Root keys must pass exactKeys against schema_version and entries, or nothing is
            // returned.
            if (!StrictJson.exactKeys(root, RootKeys)) return emptyList()
            if (StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion.toLong()) return emptyList()
            val raw = root.opt("entries") as? JSONArray ?: return emptyList()
            // More than MaximumEntries rejects the whole blob rather than truncating it.
            if (raw.length() > MaximumEntries) return emptyList()
            return buildList {
                for (index in 0 until raw.length()) {
                    // A malformed entry is skipped alone, so the remaining entries survive.
                    val value = raw.opt(index) as? JSONObject ?: continue
                    if (!StrictJson.exactKeys(value, EntryKeys)) continue
                    val eventId = StrictJson.boundedString(value.opt("event_id"), 1..96) ?: continue
                    val courseId = StrictJson.boundedString(value.opt("course_id"), 1..96) ?: continue
                    val sessionRef = StrictJson.boundedString(value.opt("session_ref"), 1..128) ?: continue
                    val requestId = StrictJson.boundedString(value.opt("finish_request_id"), 1..128) ?: continue
                    val sequence = StrictJson.strictLong(value.opt("expected_final_sequence")) ?: continue
                    val started = StrictJson.strictLong(value.opt("started_at_ms")) ?: continue
                    // Decoded entries are checked again with valid, so they meet the same rules
                    // that record enforces.
                    RunnerRaceUnconfirmedFinish(eventId, courseId, sessionRef, requestId, sequence, started)
                        .takeIf(::valid)
                        ?.let(::add)
                }
            }
        }
    }
}
