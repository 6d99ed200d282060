/*
 * Keeps one account and event's race starts in a size-capped JSON blob, sorted by start time and
 * capped at 32 entries. Reads and writes hold RunnerTrackingArtifactLock, and record reads, merges
 * and replaces the blob inside that lock. Any schema or shape mismatch makes decode return an
 * empty list, so a damaged blob reads as no races. window then uses a race's neighbours in that
 * sorted list to bound the cheer window for it.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Account plus event scoped local index of race starts, ordered by start time.
 */
internal class RunnerRaceStartIndexStore(
    private val backing: CredentialBlobBacking,
) {
    fun races(): List<RunnerRaceStartRecord> = synchronized(RunnerTrackingArtifactLock) {
        decode(backing.read() ?: ByteArray(0))
    }

    fun record(sessionRef: String, startedAtMs: Long): Boolean = synchronized(RunnerTrackingArtifactLock) {
        val record = RunnerRaceStartRecord(sessionRef, startedAtMs)
        if (!valid(record)) return@synchronized false
        val existing = decode(backing.read() ?: ByteArray(0))
        // A known session ref reports success without rewriting, so its first stored start time is
        // kept.
        if (existing.any { it.sessionRef == sessionRef }) return@synchronized true
        // Keeping the last 32 of the sorted list drops the oldest starts; if the new record is
        // itself the oldest of 33, it is dropped but the blob is still rewritten.
        val next = normalised(existing + record).takeLast(MaximumRecordedRaces)
        // An oversized encoding returns false and leaves the stored blob untouched.
        val encoded = encode(next) ?: return@synchronized false
        backing.replace(encoded)
    }

    fun window(sessionRef: String): RunnerRaceCheerWindow {
        val races = races()
        val index = races.indexOfFirst { it.sessionRef == sessionRef }
        // Sessions not in the index get the unbounded All window.
        if (index < 0) return RunnerRaceCheerWindow.All
        // The earliest race has no lower bound and the latest has no upper bound; for starts 100,
        // 200, 300, the middle race spans 200 to 300.
        return RunnerRaceCheerWindow(
            sessionRef = sessionRef,
            startedAtMs = if (index == 0) null else races[index].startedAtMs,
            nextStartedAtMs = races.getOrNull(index + 1)?.startedAtMs,
        )
    }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    companion object {
        const val SchemaVersion = 1L
        const val MaximumBytes = 8 * 1024
        const val MaximumRecordedRaces = 32
        private val Keys = setOf("schema_version", "races")
        private val RecordKeys = setOf("session_ref", "started_at_ms")

        /**
         * Start times must be positive; session ref rules come from
         * RunnerTrackingLifecycleContract.
         */
        fun valid(value: RunnerRaceStartRecord): Boolean =
            RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) && value.startedAtMs > 0

        /**
         * distinctBy keeps the first occurrence, and the stable sort then orders the survivors by
         * start time.
         */
        fun normalised(records: List<RunnerRaceStartRecord>): List<RunnerRaceStartRecord> = records
            .filter(::valid)
            .distinctBy { it.sessionRef }
            .sortedBy { it.startedAtMs }

        fun encode(records: List<RunnerRaceStartRecord>): ByteArray? {
            val races = JSONArray()
            normalised(records).forEach { record ->
                races.put(JSONObject().put("session_ref", record.sessionRef).put("started_at_ms", record.startedAtMs))
            }
            val encoded = JSONObject().put("schema_version", SchemaVersion).put("races", races).toString()
                .toByteArray(Charsets.UTF_8)
            // Returns null instead of truncating when the UTF-8 text exceeds 8 KiB.
            return encoded.takeIf { it.size <= MaximumBytes }
        }

        fun decode(bytes: ByteArray): List<RunnerRaceStartRecord> {
            if (bytes.isEmpty()) return emptyList()
            val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return emptyList()
            if (!StrictJson.exactKeys(json, Keys) ||
                StrictJson.strictLong(json.opt("schema_version")) != SchemaVersion
            ) return emptyList()
            val races = StrictJson.arrayAt(json, "races") ?: return emptyList()
            val decoded = buildList {
                repeat(races.length()) {
                    // These returns leave decode itself, so one malformed entry discards every
                    // race.
                    val raw = races.opt(it) as? JSONObject ?: return emptyList()
                    if (!StrictJson.exactKeys(raw, RecordKeys)) return emptyList()
                    add(
                        RunnerRaceStartRecord(
                            sessionRef = raw.opt("session_ref") as? String ?: return emptyList(),
                            startedAtMs = StrictJson.strictLong(raw.opt("started_at_ms")) ?: return emptyList(),
                        ),
                    )
                }
            }
            // Stored data is normalised again because the file may hold duplicate, invalid or
            // unsorted entries.
            return normalised(decoded).takeLast(MaximumRecordedRaces)
        }
    }
}
