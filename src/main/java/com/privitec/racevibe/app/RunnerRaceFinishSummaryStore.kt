/*
 * Persists one race finish summary as a small, strictly checked JSON blob through a
 * CredentialBlobBacking. On save, the value is validated and encoded before the blob is replaced.
 * On load, the blob is decoded, and null is returned when the schema, keys or ranges fail. Every
 * backing access happens under RunnerTrackingArtifactLock, and both directions apply valid.
 */
package com.privitec.racevibe.app

import java.io.File
import org.json.JSONObject

class RunnerRaceFinishSummaryStore(
    private val backing: CredentialBlobBacking
) {
    /**
     * Convenience constructor that wraps the file in AtomicFinishSummaryBacking.
     */
    constructor(file: File) : this(AtomicFinishSummaryBacking(file))

    /**
     * Returns false when encode rejects the value, because it is invalid or over MaximumBytes, or
     * when replace fails.
     */
    fun save(value: RunnerRaceFinishSummary): Boolean = synchronized(RunnerTrackingArtifactLock) {
        encode(value)?.let(backing::replace) ?: false
    }

    fun load(): RunnerRaceFinishSummary? = synchronized(RunnerTrackingArtifactLock) {
        backing.read()?.let(::decode)
    }

    /**
     * Returns null when the stored summary belongs to a different event.
     */
    fun load(eventId: String): RunnerRaceFinishSummary? =
        load()?.takeIf { it.eventId == eventId }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    companion object {
        const val SchemaVersion = 1
        const val MaximumBytes = 1_024L
        const val MaximumDurationMs = 604_800_000L
        /**
         * Required keys: decode rejects a blob that lacks one of them or carries any key outside
         * these and OptionalKeys.
         */
        private val Keys = setOf(
            "schema_version",
            "event_id",
            "course_id",
            "started_at_ms",
            "finished_at_ms",
            "distance_meters",
            "pending_sample_count"
        )

        /**
         * A blob may omit session_ref and still decode, and it then gets an empty ref.
         */
        private val OptionalKeys = setOf(
            "session_ref"
        )

        /**
         * An empty sessionRef passes, and only a non-empty one is checked by validSessionRef.
         */
        fun valid(value: RunnerRaceFinishSummary): Boolean =
            value.eventId.isNotEmpty() && value.eventId.length <= 96 &&
                value.courseId.isNotEmpty() && value.courseId.length <= 96 &&
                value.startedAtMs > 0L && value.finishedAtMs >= value.startedAtMs &&
                (value.finishedAtMs - value.startedAtMs) <= MaximumDurationMs &&
                value.pendingSampleCount >= 0 &&
                (value.sessionRef.isEmpty() || RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef)) &&
                value.distanceMeters.isFinite() && value.distanceMeters >= 0.0

        fun encode(value: RunnerRaceFinishSummary): ByteArray? {
            if (!valid(value)) return null
            // Built by hand with quoted strings, and session_ref is written even when it is empty.
            val text = "{\"schema_version\":$SchemaVersion,\"event_id\":" +
                "${JSONObject.quote(value.eventId)},\"course_id\":${JSONObject.quote(value.courseId)}," +
                "\"started_at_ms\":${value.startedAtMs},\"finished_at_ms\":${value.finishedAtMs}," +
                "\"distance_meters\":${value.distanceMeters}," +
                "\"pending_sample_count\":${value.pendingSampleCount}," +
                "\"session_ref\":${JSONObject.quote(value.sessionRef)}}"
            val bytes = text.toByteArray(Charsets.UTF_8)
            // Returns null when the UTF-8 text is longer than MaximumBytes.
            return bytes.takeIf { it.size.toLong() <= MaximumBytes }
        }

        fun decode(bytes: ByteArray): RunnerRaceFinishSummary? {
            val root = StrictJson.objectValue(bytes, MaximumBytes.toInt()) ?: return null
            if (!StrictJson.exactKeys(root, Keys, OptionalKeys)) return null
            // Any schema_version other than SchemaVersion rejects the whole blob.
            if (StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion.toLong()) return null
            // distance_meters accepts any JSON number, integers included, and the built record is
            // rechecked by valid.
            return RunnerRaceFinishSummary(
                eventId = StrictJson.boundedString(root.opt("event_id"), 1..96)
                    ?: return null,
                courseId = StrictJson.boundedString(root.opt("course_id"), 1..96)
                    ?: return null,
                startedAtMs = StrictJson.strictLong(root.opt("started_at_ms")) ?: return null,
                finishedAtMs = StrictJson.strictLong(root.opt("finished_at_ms")) ?: return null,
                distanceMeters = (root.opt("distance_meters") as? Number)
                    ?.toDouble() ?: return null,
                pendingSampleCount = StrictJson.strictLong(root.opt("pending_sample_count"))?.toInt() ?: return null,
                sessionRef = (root.opt("session_ref") as? String).orEmpty()
            ).takeIf { valid(it) }
        }
    }
}
