/*
 * Turns a size-capped JSON payload into the runner snapshots for one event, or null if any check
 * fails. decode checks the root and hands each row to decodeRow. decodeRow cross-checks the runner
 * object against its progress object and validates the optional lifecycle fields. It passes the
 * nested checkpoint and ETA objects to decodeCheckpoint and decodeEta. Every check throws through
 * require or error, and the one runCatching in decode turns any throw into null, so a partly valid
 * payload never yields a partial list.
 */
package com.privitec.racevibe.app

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object SupporterFollowingSnapshotCodec {
    /**
     * Upper bound of 262144 bytes: decode rejects larger arrays before parsing and also hands the
     * bound to StrictJson.objectValue.
     */
    const val MaximumBytes = 256 * 1024

    /**
     * Never throws, because any failure below becomes null. An empty runners array gives an empty
     * list, since the length, map and distinct checks all pass with zero rows.
     */
    fun decode(bytes: ByteArray, expectedEventId: String): List<SupporterRunnerSnapshot>? {
        return runCatching {
            require(bytes.isNotEmpty() && bytes.size <= MaximumBytes)
            require(validId(expectedEventId))
            val root = StrictJson.objectValue(bytes, MaximumBytes) ?: error("json")
            // The root must hold exactly event_id and runners: one extra or missing key fails the
            // whole payload.
            exact(root, RootKeys)
            require(root.opt("event_id") == expectedEventId)
            val rows = root.opt("runners") as? JSONArray ?: error("runners")
            require(rows.length() <= 10)
            val snapshots = (0 until rows.length()).map { index ->
                val row = rows.opt(index) as? JSONObject ?: error("row")
                exact(row, RowKeys)
                decodeRow(row, expectedEventId)
            }
            // Two rows that share a public_ref reject the whole payload rather than dropping one
            // of them.
            require(snapshots.map { it.publicRef }.distinct().size == snapshots.size)
            snapshots
        }.getOrNull()
    }

    /**
     * Every value copied into progress must match the runner object, so the two halves cannot
     * disagree on event, ref, course or status.
     */
    private fun decodeRow(row: JSONObject, eventId: String): SupporterRunnerSnapshot {
        val runner = row.opt("runner") as? JSONObject ?: error("runner")
        val runnerKeys = runner.keys().asSequence().toSet()
        // The runner key set must equal the required set, optionally plus bib, and any other key
        // fails.
        require(runnerKeys == RunnerRequired || runnerKeys == RunnerRequired + "bib")
        require(strictLong(runner, "schema_version") == 1L)
        require(runner.opt("event_id") == eventId)
        require(runner.opt("visibility") == "PUBLIC")
        val publicRef = string(runner, "public_ref", 96).takeIf(::validPublicRef) ?: error("ref")
        val courseId = string(runner, "course_id", 96).takeIf(::validId) ?: error("course")
        val status = parseRaceStatus(string(runner, "race_status", 24))
        // The bib is only checked for format and is not carried into the snapshot.
        if (runner.has("bib")) string(runner, "bib", 24).takeIf(::validId) ?: error("bib")

        val progress = row.opt("progress") as? JSONObject ?: error("progress")
        val progressKeys = progress.keys().asSequence().toSet()
        // Every legacy key is mandatory, and the only extra keys allowed are lifecycle keys, in
        // any subset.
        require(progressKeys.containsAll(LegacyProgressKeys))
        require(progressKeys.all { it in LegacyProgressKeys || it in LifecycleKeys })
        val lifecycleKeys = progressKeys.intersect(LifecycleKeys)
        // With no lifecycle key the row is Legacy, and the tracking-state cross-checks below are
        // skipped.
        val lifecycle = if (lifecycleKeys.isEmpty()) {
            TrackingLifecycle.Legacy
        } else {
            // Any lifecycle field requires tracking_state to be present.
            require(lifecycleKeys.contains("tracking_state"))
            val trackingState = enumValueOf<TrackingState>(
                string(progress, "tracking_state", 24),
            )
            val startedAt = presentPositiveLong(progress, "started_at_ms")
            val finishedAt = presentPositiveLong(progress, "finished_at_ms")
            // Each tracking state limits the race status and timestamps. For example, PENDING with
            // RACING needs started_at_ms and no finished_at_ms. FINISHED with started 1000 and
            // finished 1000 passes, because equal times are allowed.
            when (trackingState) {
                TrackingState.PENDING -> when (status) {
                    RunnerRaceStatus.PRE_START, RunnerRaceStatus.PENDING -> {
                        require(startedAt == null && finishedAt == null)
                    }
                    RunnerRaceStatus.RACING -> {
                        require(startedAt != null && finishedAt == null)
                    }
                    else -> error("pending status")
                }
                TrackingState.CURRENT, TrackingState.STALE -> {
                    require(status == RunnerRaceStatus.RACING)
                    require(startedAt != null && finishedAt == null)
                }
                TrackingState.FINISHED -> {
                    require(status == RunnerRaceStatus.FINISHED)
                    require(
                        startedAt != null && finishedAt != null && finishedAt >= startedAt,
                    )
                }
            }
            // The state is kept by name, which is why the freshness check below compares against
            // enum names.
            TrackingLifecycle.Declared(startedAt, finishedAt, trackingState.name)
        }
        require(strictLong(progress, "schema_version") == 1L)
        require(progress.opt("event_id") == eventId)
        require(progress.opt("public_ref") == publicRef)
        require(progress.opt("course_id") == courseId)
        require(progress.opt("race_status") == status.name)
        // Accepts whole numbers from 0 to 100 in steps of 5: 45 passes, while 47 or 105 fail.
        val percent = strictLong(progress, "progress_percent")
            ?.toIntExactOrNull()
            ?.takeIf { it in 0..100 && it % 5 == 0 }
            ?: error("progress")
        val freshness = string(progress, "freshness", 80).takeIf { it in FreshnessValues }
            ?: error("freshness")
        val ageBucket = string(progress, "data_age_bucket", 80).takeIf { it in AgeBucketValues }
            ?: error("age bucket")
        // Declared CURRENT, STALE and PENDING each require a matching freshness. FINISHED and
        // Legacy rows accept any allowed freshness.
        val declaredTrackingState = (lifecycle as? TrackingLifecycle.Declared)?.trackingState
        when (declaredTrackingState) {
            TrackingState.CURRENT.name -> require(freshness == "FRESH")
            TrackingState.STALE.name -> require(freshness == "STALE")
            TrackingState.PENDING.name -> require(freshness == "PENDING")
            else -> Unit
        }
        // Both keys are in the mandatory set, so they are present, and a JSON null means no
        // checkpoint or no ETA.
        val lastCheckpoint = decodeCheckpoint(progress.opt("last_checkpoint"))
        val nextEta = decodeEta(progress.opt("next_eta_window"), freshness)
        return SupporterRunnerSnapshot(
            eventId = eventId,
            publicRef = publicRef,
            displayName = string(runner, "display_name", 80),
            courseId = courseId,
            raceStatus = status,
            progress = SupporterRaceProgress(
                eventId = eventId,
                publicRef = publicRef,
                courseId = courseId,
                raceStatus = status,
                progressPercent = percent,
                freshness = freshness,
                dataAgeBucket = ageBucket,
                lifecycle = lifecycle,
                lastCheckpoint = lastCheckpoint,
                nextEtaWindow = nextEta,
            ),
        )
    }

    private fun parseRaceStatus(raw: String): RunnerRaceStatus =
        runCatching { RunnerRaceStatus.valueOf(raw) }.getOrElse { error("race status") }

    /**
     * An absent key gives null. A present key must hold a positive integer, so 0, -5 or JSON null
     * throw with the key as message.
     */
    private fun presentPositiveLong(obj: JSONObject, key: String): Long? {
        if (!obj.has(key)) return null
        return strictLong(obj, key)?.takeIf { it > 0L } ?: error(key)
    }

    /**
     * Only JSONObject.NULL by identity means no checkpoint, and any other non-object value throws.
     */
    private fun decodeCheckpoint(value: Any?): SupporterCheckpoint? {
        if (value === JSONObject.NULL) return null
        val obj = value as? JSONObject ?: error("last checkpoint")
        exact(obj, setOf("checkpoint_id", "label"))
        return SupporterCheckpoint(
            checkpointId = string(obj, "checkpoint_id", 64).takeIf(::validCheckpointId)
                ?: error("checkpoint id"),
            label = string(obj, "label", 80),
        )
    }

    /**
     * Uses the same null convention as decodeCheckpoint. A non-null window on a row whose
     * freshness is not FRESH fails the row.
     */
    private fun decodeEta(value: Any?, freshness: String): SupporterEtaWindow? {
        if (value === JSONObject.NULL) return null
        // Policy, not only schema: stale/offline snapshots never expose ETA.
        require(freshness == "FRESH")
        val obj = value as? JSONObject ?: error("next eta")
        exact(obj, setOf("checkpoint_id", "label", "earliest_at", "latest_at", "precision_minutes"))
        val checkpointId = string(obj, "checkpoint_id", 64).takeIf(::validCheckpointId)
            ?: error("checkpoint id")
        val label = string(obj, "label", 80)
        val earliest = string(obj, "earliest_at", 40)
        val latest = string(obj, "latest_at", 40)
        // Instant.parse takes ISO-8601 instants and throws on other text, which decode also
        // catches. Earliest equal to latest is allowed.
        val earliestEpoch = Instant.parse(earliest)
        val latestEpoch = Instant.parse(latest)
        require(!latestEpoch.isBefore(earliestEpoch))
        val precision = strictLong(obj, "precision_minutes")
            ?.takeIf { it in 5L..240L }
            ?.toIntExactOrNull()
            ?: error("precision")
        return SupporterEtaWindow(checkpointId, label, earliest, latest, precision)
    }

    /**
     * Only integer boxes count: a Double, String or null yields null, which the callers turn into
     * failure.
     */
    private fun strictLong(obj: JSONObject, key: String): Long? =
        when (val value = obj.opt(key)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    /**
     * Returns a non-empty string of at most maximum UTF-16 chars with no control characters, or
     * throws with the key as message.
     */
    private fun string(obj: JSONObject, key: String, maximum: Int): String =
        (obj.opt(key) as? String)
            ?.takeIf { it.isNotEmpty() && it.length <= maximum && it.none(Char::isISOControl) }
            ?: error(key)

    private fun exact(root: JSONObject, expected: Set<String>) {
        require(root.keys().asSequence().toSet() == expected)
    }

    /**
     * Narrows only when no value is lost: 300L becomes 300, but 4294967296L wraps to 0, no longer
     * matches, and yields null.
     */
    private fun Long.toIntExactOrNull(): Int? =
        toInt().takeIf { it.toLong() == this }

    /**
     * isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, plus hyphen and
     * underscore.
     */
    private fun validId(value: String): Boolean =
        value.isNotEmpty() && value.length <= 96 && value.all {
            it.isLetterOrDigit() || it == '-' || it == '_'
        }

    private fun validCheckpointId(value: String): Boolean =
        value.length <= 64 && validId(value)

    /**
     * The rvpub_ prefix takes 6 chars, so at least 14 more id characters must follow to reach the
     * minimum length of 20.
     */
    private fun validPublicRef(value: String): Boolean =
        value.startsWith("rvpub_") && value.length in 20..96 && validId(value)

    private val RootKeys = setOf("event_id", "runners")
    private val RowKeys = setOf("runner", "progress")
    private val RunnerRequired = setOf(
        "schema_version",
        "event_id",
        "public_ref",
        "display_name",
        "course_id",
        "race_status",
        "visibility",
    )
    private val LegacyProgressKeys = setOf(
        "schema_version",
        "event_id",
        "public_ref",
        "course_id",
        "race_status",
        "progress_percent",
        "freshness",
        "data_age_bucket",
        "last_checkpoint",
        "next_eta_window",
    )
    private val LifecycleKeys = setOf("started_at_ms", "finished_at_ms", "tracking_state")
    private val FreshnessValues = setOf("FRESH", "STALE", "OFFLINE", "PENDING")
    private val AgeBucketValues = setOf("UNDER_1_MIN", "1_TO_5_MIN", "5_TO_15_MIN", "OVER_15_MIN", "UNKNOWN")
}
