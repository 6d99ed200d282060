/*
 * Stores a single race checkpoint record as a compact JSON blob through a CredentialBlobBacking,
 * and rebuilds it on load under strict checks. Save, load and clear each run inside the shared
 * RunnerTrackingArtifactLock, so this store's reads, replacements and clears happen one at a time.
 * encode writes only records that pass valid and fit in MaximumBytes. decode rejects extra or
 * missing keys, a wrong schema version and out-of-range fields, then runs the same valid check, so
 * a malformed blob loads as null. marks turns course passages into checkpoint marks before a
 * record is built.
 */
package com.privitec.racevibe.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class RunnerRaceCheckpointStore(
    private val backing: CredentialBlobBacking
) {
    /**
     * Wraps a plain file in AtomicRaceCheckpointBacking, so callers only need to supply a path.
     */
    internal constructor(file: File) : this(AtomicRaceCheckpointBacking(file))

    /**
     * Returns false without touching storage when encode rejects the record, either because it is
     * invalid or because it is over 24 KiB. Otherwise it returns what backing.replace reports.
     */
    fun save(record: RunnerRaceCheckpointRecord): Boolean = synchronized(RunnerTrackingArtifactLock) {
        val bytes = encode(record) ?: return false
        return backing.replace(bytes)
    }

    /**
     * Returns the stored record only when both its eventId and its courseId match the binding. A
     * record from another event or course gives null and is left stored as it is.
     */
    fun load(binding: RunnerLocationOutboxBinding): RunnerRaceCheckpointRecord? =
        load()?.takeIf { it.eventId == binding.eventId && it.courseId == binding.courseId }

    fun load(): RunnerRaceCheckpointRecord? = synchronized(RunnerTrackingArtifactLock) {
        // A missing blob returns null before decode runs, and any decode failure also ends as
        // null.
        decode(backing.read() ?: return null)
    }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    companion object {
        const val SchemaVersion = 1
        const val MaximumCheckpointCount = 64
        /**
         * 24 KiB is 24576 bytes, and it is the cap for both the encoded output and the decode
         * input.
         */
        const val MaximumBytes = 24L * 1024L

        /**
         * These are exact key sets: an object with any missing or extra key is rejected.
         */
        private val RecordKeys = setOf("schema_version", "event_id", "course_id", "checkpoints")
        private val MarkKeys = setOf("sequence", "label", "cumulative_km", "is_start", "is_finish")

        /**
         * A null list gives an empty list. Sequences are copied unchanged, so valid must check
         * them later.
         */
        fun marks(
            checkpoints: List<PublicCoursePassage>?
        ): List<RunnerRaceCheckpointMark> =
            (checkpoints ?: emptyList()).map {
                RunnerRaceCheckpointMark(
                    sequence = it.sequence,
                    label = it.label,
                    cumulativeKm = it.cumulativeKm,
                    isStart = it.isStart,
                    isFinish = it.isFinish
                )
            }

        fun encode(record: RunnerRaceCheckpointRecord): ByteArray? {
            if (!valid(record)) return null
            // The JSON is built by hand in a fixed key order, and strings are escaped with
            // JSONObject.quote. Doubles use Kotlin's toString, so 42.195 becomes 42.195 and 5.0
            // becomes 5.0.
            val text = buildString {
                append("{\"schema_version\":")
                append(SchemaVersion)
                append(",\"event_id\":")
                append(JSONObject.quote(record.eventId))
                append(",\"course_id\":")
                append(JSONObject.quote(record.courseId))
                append(",\"checkpoints\":[")
                record.checkpoints.forEachIndexed { index, mark ->
                    if (index > 0) append(',')
                    append("{\"sequence\":")
                    append(mark.sequence)
                    append(",\"label\":")
                    append(JSONObject.quote(mark.label))
                    append(",\"cumulative_km\":")
                    append(mark.cumulativeKm)
                    append(",\"is_start\":")
                    append(mark.isStart)
                    append(",\"is_finish\":")
                    append(mark.isFinish)
                    append('}')
                }
                append("]}")
            }
            val bytes = text.toByteArray(Charsets.UTF_8)
            // Size is checked after UTF-8 encoding because a non-ASCII label can take several
            // bytes per character.
            return bytes.takeIf { it.size.toLong() <= MaximumBytes }
        }

        fun decode(bytes: ByteArray): RunnerRaceCheckpointRecord? {
            val root = StrictJson.objectValue(bytes, MaximumBytes.toInt()) ?: return null
            if (!StrictJson.exactKeys(root, RecordKeys)) {
                return null
            }
            // The schema version must equal 1. A missing or non-integer value comes back as null
            // from strictLong and also fails.
            if (StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion.toLong()) return null
            // Each id must be between 1 and 96 characters long.
            val eventId = StrictJson.boundedString(root.opt("event_id"), 1..96) ?: return null
            val courseId = StrictJson.boundedString(root.opt("course_id"), 1..96) ?: return null
            val array = root.opt("checkpoints") as? JSONArray ?: return null
            if (array.length() > MaximumCheckpointCount) return null
            // The return inside the lambda is non-local, so one bad mark makes the whole decode
            // return null.
            val marks = (0 until array.length()).map { index -> mark(array.opt(index)) ?: return null }
            val record = RunnerRaceCheckpointRecord(eventId, courseId, marks)
            // Sequence order and distance order are only checked here, through valid.
            return record.takeIf(::valid)
        }

        fun valid(record: RunnerRaceCheckpointRecord): Boolean {
            if (record.eventId.isEmpty() || record.courseId.isEmpty()) return false
            val marks = record.checkpoints
            if (
                marks.size !in 1..MaximumCheckpointCount ||
                marks.map(RunnerRaceCheckpointMark::sequence) != marks.indices.toList()
            ) {
                return false
            }
            if (marks.any { it.label.isEmpty() || it.label.length > 80 }) {
                return false
            }
            if (
                marks.any { mark ->
                    !mark.cumulativeKm.isFinite() || mark.cumulativeKm !in 0.0..200.0
                }
            ) {
                return false
            }
            // Distances must never decrease, but equal neighbours are allowed: 5.0, 5.0, 10.0
            // passes.
            return marks.zipWithNext().all { (left, right) -> left.cumulativeKm <= right.cumulativeKm }
        }

        private fun mark(value: Any?): RunnerRaceCheckpointMark? {
            val json = value as? JSONObject ?: return null
            if (
                !StrictJson.exactKeys(
                    json,
                    MarkKeys
                )
            ) {
                return null
            }
            val sequence = StrictJson.strictLong(json.opt("sequence")) ?: return null
            // Only sequences 0 to 63 are accepted, to match MaximumCheckpointCount.
            if (sequence !in 0 until MaximumCheckpointCount) return null
            val label = StrictJson.boundedString(json.opt("label"), 1..80) ?: return null
            val km = strictDouble(json.opt("cumulative_km")) ?: return null
            return RunnerRaceCheckpointMark(
                sequence = sequence.toInt(),
                label = label,
                cumulativeKm = km,
                isStart = json.opt("is_start") as? Boolean ?: return null,
                isFinish = json.opt("is_finish") as? Boolean ?: return null
            )
        }

        private fun strictDouble(value: Any?): Double? {
            val number = value as? Number ?: return null
            // Any Number is accepted, so an integer 10 becomes 10.0. NaN and infinity are
            // rejected.
            return number.toDouble().takeIf(Double::isFinite)
        }
    }
}
