/*
 * Keeps one race session's running metrics (distance, GPS anchor and pending candidate, server
 * commit times, pending sample count and tracking state) as a single encrypted JSON blob tied to
 * one outbox binding. Every public call takes the shared RunnerTrackingArtifactLock, reads and
 * decrypts the current blob through loadState (or starts from State.initial when none exists),
 * derives a new State with copy, and writes it back through persist, which re-validates, encodes,
 * encrypts and replaces the whole blob. recordSample passes each GPS fix through plausibility
 * checks (haversine distance, a segment cap, a speed cap and an accuracy-based jitter floor)
 * before any distance is added. A blob that fails to decrypt, parse, validate or match the binding
 * is wiped and treated as absent, and storage failures surface as RunnerLocationOutboxException.
 */
package com.privitec.racevibe.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Each instance serves exactly one binding: decode rejects a stored blob whose binding fields
 * differ, so loadState clears it instead of reusing another session's metrics.
 */
class EncryptedRunnerRaceMetricsStore(
    private val binding: RunnerLocationOutboxBinding,
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher,
) : RunnerRaceMetricsStore {
    /**
     * Returns null both when nothing is stored and when the stored blob was unreadable and has
     * just been cleared; it throws STORAGE_UNAVAILABLE if the read throws or that clear fails.
     */
    override fun load(): RunnerRaceMetricsSnapshot? =
        synchronized(RunnerTrackingArtifactLock) { loadState()?.snapshot() }

    /**
     * A sample only adds distance when it is plausible from the current anchor. A plausible sample
     * becomes the new anchor once it clears the jitter floor, and any other usable sample is parked
     * as the candidate. The tracking
     * state becomes ACTIVE only when the sample is anchored. Otherwise it becomes DEGRADED, even
     * for a sample that is rejected outright.
     */
    override fun recordSample(
        sample: RunnerLocationSampleInput,
        pendingSampleCount: Int,
        nowMs: Long,
    ) = synchronized(RunnerTrackingArtifactLock) {
        // Checked before loading so a non-positive clock neither creates nor rewrites state.
        requireNow(nowMs)
        val current = loadState() ?: State.initial(binding, nowMs)
        // Timestamp must lie between the session start and five seconds past now, coordinates must
        // be finite and in range, and accuracy must be at most 20 m.
        val anchorSafe = validAnchorSample(sample, nowMs)
        // Strictly newer than the last anchored sample, so a repeated or out-of-order timestamp is
        // not usable; lastSampleAtMs only moves when the anchor does.
        val usable = anchorSafe &&
            (current.lastSampleAtMs == null || sample.timestampMs > current.lastSampleAtMs)
        // Seconds since the anchor's sample, e.g. 12_000 ms gives 12.0; null on the first fix,
        // when there is nothing to measure from.
        val anchorElapsed = usable.takeIf { it && current.lastSampleAtMs != null }?.let {
            (sample.timestampMs - current.lastSampleAtMs!!).toDouble() / 1000.0
        }
        // Kept only when finite, at most 10 km, over positive elapsed time and no faster than 15
        // m/s; for example 120 m in 10 s (12 m/s) passes, while 200 m in 10 s (20 m/s) becomes
        // null.
        val anchorDistance = if (usable && current.anchorLatitude != null && current.anchorLongitude != null) {
            distanceMeters(
                current.anchorLatitude,
                current.anchorLongitude,
                sample.latitude,
                sample.longitude,
            ).takeIf { it.isFinite() && it in 0.0..MaximumSegmentMeters }
                ?.takeIf { anchorElapsed != null && anchorElapsed > 0.0 }
                ?.takeIf { it / anchorElapsed!! <= MaximumRunnerSpeedMetersPerSecond }
        } else {
            null
        }
        // Elapsed seconds since the parked candidate, computed the same way as for the anchor.
        val candidateElapsed = usable.takeIf { it && current.candidateAtMs != null }?.let {
            (sample.timestampMs - current.candidateAtMs!!).toDouble() / 1000.0
        }
        // Same plausibility tests measured from the candidate. Example: a fix 3 km from the anchor
        // 20 s later (150 m/s) is rejected and parked; a next fix 100 m from it 10 s later (10
        // m/s) is plausible from the candidate and triggers the discontinuity below.
        val candidateDistance = if (
            usable &&
            current.candidateLatitude != null &&
            current.candidateLongitude != null
        ) {
            distanceMeters(
                current.candidateLatitude,
                current.candidateLongitude,
                sample.latitude,
                sample.longitude,
            ).takeIf { it.isFinite() && it in 0.0..MaximumSegmentMeters }
                ?.takeIf { candidateElapsed != null && candidateElapsed > 0.0 }
                ?.takeIf { it / candidateElapsed!! <= MaximumRunnerSpeedMetersPerSecond }
        } else {
            null
        }
        // A sample that is implausible from the anchor but plausible from the pending candidate
        // re-anchors the track without adding the jump to the distance.
        val discontinuity = current.anchorLatitude != null && anchorDistance == null &&
            candidateDistance != null
        // Anchored means the first usable fix, a plausible step from the anchor, or a
        // discontinuity re-anchor.
        val anchored = usable &&
            (current.anchorLatitude == null || anchorDistance != null || discontinuity)
        // Only a usable but unanchored sample is parked; because the copy below writes null
        // otherwise, any anchored or unusable sample drops the previous candidate.
        val candidateOpen = usable && !anchored
        // Floor is max(5 m, 1.5 × combined accuracy). With anchor 8 m and sample 6 m it is (8 + 6)
        // × 1.5 = 21 m; with 2 m and 1 m it is 4.5 m, so 5 m applies. With no anchor only the
        // sample's accuracy is used.
        val movementThreshold = maxOf(
            MinimumMovementMeters,
            (current.anchorAccuracyMeters?.let { it + sample.horizontalAccuracy }
                ?: sample.horizontalAccuracy) * AccuracyUncertaintyMultiplier,
        )
        // A step below the floor adds nothing yet. The anchor stays where it is, so later samples
        // are measured from it and the step is counted once the floor is cleared.
        val movement = anchorDistance?.takeIf { it > movementThreshold } ?: 0.0
        // The anchor moves on the first fix, on a discontinuity, or once the floor is cleared; a
        // discontinuity adds no distance because anchorDistance is null there, so movement is 0.
        val advance = anchored &&
            (current.anchorLatitude == null || discontinuity || movement > 0.0)
        // Pending count is clamped to 0..43_200. If the summed distance would pass 1_000_000 m,
        // validState fails, encode returns null and persist throws INVALID_BINDING, leaving the
        // stored blob unchanged.
        persist(
            current.copy(
                distanceMeters = current.distanceMeters + movement,
                anchorLatitude = if (advance) sample.latitude else current.anchorLatitude,
                anchorLongitude = if (advance) sample.longitude else current.anchorLongitude,
                anchorAccuracyMeters = if (advance) {
                    sample.horizontalAccuracy
                } else {
                    current.anchorAccuracyMeters
                },
                lastSampleAtMs = if (advance) sample.timestampMs else current.lastSampleAtMs,
                candidateLatitude = if (candidateOpen) sample.latitude else null,
                candidateLongitude = if (candidateOpen) sample.longitude else null,
                candidateAccuracyMeters = if (candidateOpen) sample.horizontalAccuracy else null,
                candidateAtMs = if (candidateOpen) sample.timestampMs else null,
                pendingSampleCount = pendingSampleCount.coerceIn(0, MaximumPendingSamples),
                trackingState = if (anchored) {
                    RunnerRaceTrackingState.ACTIVE
                } else {
                    RunnerRaceTrackingState.DEGRADED
                },
                updatedAtMs = nowMs,
            ),
        )
    }

    /**
     * Overwrites only the tracking state and pending count; distance, anchor, candidate and server
     * times carry over, and a missing blob starts from the initial state.
     */
    override fun recordState(
        state: RunnerRaceTrackingState,
        pendingSampleCount: Int,
        nowMs: Long,
    ) = synchronized(RunnerTrackingArtifactLock) {
        requireNow(nowMs)
        val current = loadState() ?: State.initial(binding, nowMs)
        persist(
            current.copy(
                pendingSampleCount = pendingSampleCount.coerceIn(0, MaximumPendingSamples),
                trackingState = state,
                updatedAtMs = nowMs,
            ),
        )
    }

    /**
     * Validates the receipt before touching storage, so a rejected receipt throws
     * RESPONSE_REJECTED and leaves the stored metrics unchanged.
     */
    override fun recordServerCommit(
        receipt: RunnerLocationUploadReceipt,
        pendingSampleCount: Int,
        nowMs: Long,
    ) = synchronized(RunnerTrackingArtifactLock) {
        requireNow(nowMs)
        // A receipt without a server receive time is rejected outright.
        val received = receipt.serverReceivedAtMs ?: throw RunnerLocationOutboxException(
            RunnerLocationOutboxFailure.RESPONSE_REJECTED,
        )
        // The commit time must exist and be no earlier than the receive time, matching the
        // ordering validState demands.
        val committed = receipt.serverCommittedAtMs?.takeIf { it >= received }
            ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.RESPONSE_REJECTED)
        // Both times must fall between the session start and five minutes past the local now.
        if (
            received < binding.startedAtMs ||
            committed < binding.startedAtMs ||
            received > nowMs + MaximumServerFutureSkewMs ||
            committed > nowMs + MaximumServerFutureSkewMs
        ) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.RESPONSE_REJECTED)
        }
        val current = loadState() ?: State.initial(binding, nowMs)
        // An older commit never replaces a newer one already stored.
        val newerCommitted = current.serverCommittedAtMs?.takeIf { committed < it } ?: committed
        // The receive time is replaced only together with a commit at least as new as the stored
        // one, so the stored pair always comes from one receipt and still satisfies committed >=
        // received.
        persist(
            current.copy(
                serverReceivedAtMs = if (current.serverCommittedAtMs == null ||
                    committed >= current.serverCommittedAtMs
                ) {
                    received
                } else {
                    current.serverReceivedAtMs
                },
                serverCommittedAtMs = newerCommitted,
                pendingSampleCount = pendingSampleCount.coerceIn(0, MaximumPendingSamples),
                trackingState = if (current.trackingState == RunnerRaceTrackingState.SYNCING) {
                    // SYNCING resolves from the last anchored sample's age: at now − 90_000 ms it
                    // becomes ACTIVE, at now − 130_000 ms, with no sample, or with a sample
                    // stamped after now it becomes DEGRADED. Any other state is kept.
                    if (
                        current.lastSampleAtMs != null &&
                        nowMs >= current.lastSampleAtMs &&
                        nowMs - current.lastSampleAtMs <= 120_000L
                    ) {
                        RunnerRaceTrackingState.ACTIVE
                    } else {
                        RunnerRaceTrackingState.DEGRADED
                    }
                } else {
                    current.trackingState
                },
                updatedAtMs = nowMs,
            ),
        )
    }

    /**
     * Takes the same lock so a clear cannot interleave with a read-modify-write; a false result
     * from the backing is reported as STORAGE_UNAVAILABLE.
     */
    override fun clear() = synchronized(RunnerTrackingArtifactLock) {
        if (!backing.clear()) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        }
    }

    /**
     * Returns null when the backing holds nothing; a throwing read is mapped to
     * STORAGE_UNAVAILABLE rather than treated as empty.
     */
    private fun loadState(): State? {
        val envelope = try {
            backing.read()
        } catch (_: Throwable) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        } ?: return null
        // Envelope size must be 1..16 KiB before decryption; a decrypt exception, a size failure
        // or a null decode all fall into the clearing branch below.
        return runCatching {
            require(envelope.size in 1..MaximumStoredBytes)
            decode(cipher.decrypt(envelope)) ?: error("metrics")
        }.getOrElse {
            // Unreadable or foreign metrics are discarded.
            if (!backing.clear()) {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            }
            null
        }
    }

    /**
     * Encode failure is reported as INVALID_BINDING; an encrypt exception, an envelope outside
     * 1..16 KiB or a failed replace are reported as STORAGE_UNAVAILABLE.
     */
    private fun persist(value: State) {
        val encoded = encode(value)
            ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_BINDING)
        val envelope = runCatching { cipher.encrypt(encoded) }.getOrNull()
            ?.takeIf { it.size in 1..MaximumStoredBytes }
            ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        if (!backing.replace(envelope)) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        }
    }

    /**
     * Validates binding and state first, writes absent values as JSON null so every key in Keys is
     * present for decode's exact-key check, and returns null if the plaintext exceeds 8 KiB.
     */
    private fun encode(value: State): ByteArray? {
        if (!validBinding(value.binding) || !validState(value)) return null
        return JSONObject()
            .put("schema_version", 1)
            .put("account_ref", value.binding.accountRef)
            .put("session_epoch", value.binding.sessionEpoch)
            .put("event_id", value.binding.eventId)
            .put("course_id", value.binding.courseId)
            .put("session_ref", value.binding.sessionRef)
            .put("device_id", value.binding.deviceId)
            .put("started_at_ms", value.binding.startedAtMs)
            .put("distance_meters", value.distanceMeters)
            .put("anchor_latitude", value.anchorLatitude ?: JSONObject.NULL)
            .put("anchor_longitude", value.anchorLongitude ?: JSONObject.NULL)
            .put("anchor_accuracy_meters", value.anchorAccuracyMeters ?: JSONObject.NULL)
            .put("last_sample_at_ms", value.lastSampleAtMs ?: JSONObject.NULL)
            .put("candidate_latitude", value.candidateLatitude ?: JSONObject.NULL)
            .put("candidate_longitude", value.candidateLongitude ?: JSONObject.NULL)
            .put("candidate_accuracy_meters", value.candidateAccuracyMeters ?: JSONObject.NULL)
            .put("candidate_at_ms", value.candidateAtMs ?: JSONObject.NULL)
            .put("server_received_at_ms", value.serverReceivedAtMs ?: JSONObject.NULL)
            .put("server_committed_at_ms", value.serverCommittedAtMs ?: JSONObject.NULL)
            .put("pending_sample_count", value.pendingSampleCount)
            .put("tracking_state", value.trackingState.name)
            .put("updated_at_ms", value.updatedAtMs)
            .toString()
            .toByteArray(Charsets.UTF_8)
            .takeIf { it.size <= MaximumPlaintextBytes }
    }

    /**
     * Requires exactly the Keys set and schema version 1; any wrong type or missing required value
     * returns null, which loadState turns into a clear.
     */
    private fun decode(bytes: ByteArray): State? {
        val value = StrictJson.objectValue(bytes, MaximumPlaintextBytes) ?: return null
        if (!StrictJson.exactKeys(value, Keys)) return null
        if (StrictJson.strictLong(value.opt("schema_version")) != 1L) return null
        val accountRef = value.opt("account_ref") as? String ?: return null
        val eventId = value.opt("event_id") as? String ?: return null
        val courseId = value.opt("course_id") as? String ?: return null
        val sessionRef = value.opt("session_ref") as? String ?: return null
        val deviceId = value.opt("device_id") as? String ?: return null
        val startedAtMs = StrictJson.strictLong(value.opt("started_at_ms")) ?: return null
        val sessionEpoch = value.opt("session_epoch") as? String ?: return null
        val parsedBinding = RunnerLocationOutboxBinding(
            accountRef,
            eventId,
            courseId,
            sessionRef,
            deviceId,
            startedAtMs,
            sessionEpoch,
        )
        // A blob written for another account, session, event, course or device is refused here.
        if (parsedBinding != binding) return null
        // The nullable helpers return null for JSON null and for a wrong type alike, so a partly
        // filled anchor or candidate group is caught by validState rather than here.
        val state = State(
            binding = parsedBinding,
            distanceMeters = (value.opt("distance_meters") as? Number)?.toDouble() ?: return null,
            anchorLatitude = value.nullableDouble("anchor_latitude"),
            anchorLongitude = value.nullableDouble("anchor_longitude"),
            anchorAccuracyMeters = value.nullableDouble("anchor_accuracy_meters"),
            lastSampleAtMs = value.nullableLong("last_sample_at_ms"),
            candidateLatitude = value.nullableDouble("candidate_latitude"),
            candidateLongitude = value.nullableDouble("candidate_longitude"),
            candidateAccuracyMeters = value.nullableDouble("candidate_accuracy_meters"),
            candidateAtMs = value.nullableLong("candidate_at_ms"),
            serverReceivedAtMs = value.nullableLong("server_received_at_ms"),
            serverCommittedAtMs = value.nullableLong("server_committed_at_ms"),
            pendingSampleCount = StrictJson.strictLong(value.opt("pending_sample_count"))?.toInt()
                ?: return null,
            trackingState = runCatching {
                // An unknown state name makes valueOf throw, which runCatching turns into null and
                // so rejects the blob.
                RunnerRaceTrackingState.valueOf(value.opt("tracking_state") as? String ?: "")
            }.getOrNull() ?: return null,
            updatedAtMs = StrictJson.strictLong(value.opt("updated_at_ms")) ?: return null,
        )
        return state.takeIf(::validState)
    }

    /**
     * JSON null maps to null; any other value goes through StrictJson.strictLong.
     */
    private fun JSONObject.nullableLong(name: String): Long? =
        if (opt(name) == JSONObject.NULL) null else StrictJson.strictLong(opt(name))

    /**
     * Non-numbers and non-finite numbers both become null.
     */
    private fun JSONObject.nullableDouble(name: String): Double? {
        if (opt(name) == JSONObject.NULL) return null
        return (opt(name) as? Number)?.toDouble()?.takeIf(Double::isFinite)
    }

    /**
     * Invariants: distance 0..1_000_000 m; anchor latitude, longitude and accuracy all absent or
     * all valid, and present exactly when lastSampleAtMs is; the four candidate fields all absent
     * or all valid with a time not before the start; sample, receive and update times not before
     * the start; a commit time only with a receive time no later than it; pending count within
     * range.
     */
    private fun validState(value: State): Boolean =
        value.distanceMeters.isFinite() &&
            value.distanceMeters in 0.0..MaximumDistanceMeters &&
            (
                value.anchorLatitude == null &&
                    value.anchorLongitude == null &&
                    value.anchorAccuracyMeters == null ||
                    (
                        value.anchorLatitude?.takeIf { latitude ->
                            latitude.isFinite() && latitude in -90.0..90.0
                        } != null &&
                            value.anchorLongitude?.takeIf { longitude ->
                                longitude.isFinite() && longitude in -180.0..180.0
                            } != null &&
                            value.anchorAccuracyMeters?.takeIf { accuracy ->
                                accuracy.isFinite() &&
                                    accuracy in 0.0..MaximumAnchorAccuracyMeters
                            } != null
                        )
                ) &&
            (
                value.anchorLatitude == null && value.lastSampleAtMs == null ||
                    value.anchorLatitude != null && value.lastSampleAtMs != null
                ) &&
            (
                value.candidateLatitude == null &&
                    value.candidateLongitude == null &&
                    value.candidateAccuracyMeters == null &&
                    value.candidateAtMs == null ||
                    (
                        value.candidateLatitude?.takeIf { latitude ->
                            latitude.isFinite() && latitude in -90.0..90.0
                        } != null &&
                            value.candidateLongitude?.takeIf { longitude ->
                                longitude.isFinite() && longitude in -180.0..180.0
                            } != null &&
                            value.candidateAccuracyMeters?.takeIf { accuracy ->
                                accuracy.isFinite() &&
                                    accuracy in 0.0..MaximumAnchorAccuracyMeters
                            } != null &&
                            value.candidateAtMs?.takeIf { it >= value.binding.startedAtMs } != null
                        )
                ) &&
            (
                value.lastSampleAtMs == null || value.lastSampleAtMs >= value.binding.startedAtMs
                ) &&
            (
                value.serverReceivedAtMs == null ||
                    value.serverReceivedAtMs >= value.binding.startedAtMs
                ) &&
            (
                value.serverCommittedAtMs == null ||
                    value.serverReceivedAtMs != null &&
                    value.serverCommittedAtMs >= value.serverReceivedAtMs
                ) &&
            value.pendingSampleCount in 0..MaximumPendingSamples &&
            value.updatedAtMs >= value.binding.startedAtMs

    /**
     * Device id must be 16..128 characters of letters, digits, underscore or hyphen, and the start
     * time must be positive; the other fields are delegated to their own validators.
     */
    private fun validBinding(value: RunnerLocationOutboxBinding): Boolean =
        AccountIdentifier.isAccountRef(value.accountRef) &&
            AccountSessionEpoch.isValid(value.sessionEpoch) &&
            RunnerIdentityDecoder.validSlug(value.eventId) &&
            RunnerIdentityDecoder.validSlug(value.courseId) &&
            RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) &&
            value.deviceId.length in 16..128 &&
            value.deviceId.all { it.isLetterOrDigit() || it == '_' || it == '-' } &&
            value.startedAtMs > 0

    private fun requireNow(nowMs: Long) {
        if (nowMs <= 0) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_SAMPLE)
    }

    /**
     * Samples may run at most five seconds ahead of now and never before the session start.
     */
    private fun validAnchorSample(value: RunnerLocationSampleInput, nowMs: Long): Boolean =
        value.timestampMs in binding.startedAtMs..(nowMs + MaximumSampleFutureSkewMs) &&
            value.latitude.isFinite() &&
            value.latitude in -90.0..90.0 &&
            value.longitude.isFinite() &&
            value.longitude in -180.0..180.0 &&
            value.horizontalAccuracy.isFinite() &&
            value.horizontalAccuracy in 0.0..MaximumAnchorAccuracyMeters

    /**
     * Anchor fields are the last accepted position that distance is measured from; candidate
     * fields hold a usable fix that was not accepted, kept for discontinuity detection.
     */
    private data class State(
        val binding: RunnerLocationOutboxBinding,
        val distanceMeters: Double,
        val anchorLatitude: Double?,
        val anchorLongitude: Double?,
        val anchorAccuracyMeters: Double?,
        val lastSampleAtMs: Long?,
        val candidateLatitude: Double?,
        val candidateLongitude: Double?,
        val candidateAccuracyMeters: Double?,
        val candidateAtMs: Long?,
        val serverReceivedAtMs: Long?,
        val serverCommittedAtMs: Long?,
        val pendingSampleCount: Int,
        val trackingState: RunnerRaceTrackingState,
        val updatedAtMs: Long,
    ) {
        /**
         * Exposes only the summary fields; binding, anchor and candidate stay internal.
         */
        fun snapshot(): RunnerRaceMetricsSnapshot = RunnerRaceMetricsSnapshot(
            distanceMeters = distanceMeters,
            lastSampleAtMs = lastSampleAtMs,
            serverReceivedAtMs = serverReceivedAtMs,
            serverCommittedAtMs = serverCommittedAtMs,
            pendingSampleCount = pendingSampleCount,
            trackingState = trackingState,
            updatedAtMs = updatedAtMs,
        )

        companion object {
            // A fresh session has zero distance, no anchor, candidate or server times, and waits
            // for a first fix.
            fun initial(binding: RunnerLocationOutboxBinding, nowMs: Long) = State(
                binding = binding,
                distanceMeters = 0.0,
                anchorLatitude = null,
                anchorLongitude = null,
                anchorAccuracyMeters = null,
                lastSampleAtMs = null,
                candidateLatitude = null,
                candidateLongitude = null,
                candidateAccuracyMeters = null,
                candidateAtMs = null,
                serverReceivedAtMs = null,
                serverCommittedAtMs = null,
                pendingSampleCount = 0,
                trackingState = RunnerRaceTrackingState.WAITING_FOR_FIX,
                updatedAtMs = nowMs,
            )
        }
    }

    private companion object {
        /**
         * Plaintext is capped at half the stored-envelope cap, leaving room for the cipher's
         * overhead.
         */
        const val MaximumPlaintextBytes = 8 * 1024
        const val MaximumStoredBytes = 16 * 1024
        const val MaximumSegmentMeters = 10_000.0
        const val MaximumDistanceMeters = 1_000_000.0
        const val AccuracyUncertaintyMultiplier = 1.5
        const val MaximumSampleFutureSkewMs = 5_000L
        const val MaximumServerFutureSkewMs = 5L * 60L * 1000L
        const val MaximumAnchorAccuracyMeters = 20.0
        const val MinimumMovementMeters = 5.0
        const val MaximumRunnerSpeedMetersPerSecond = 15.0
        const val MaximumPendingSamples = 43_200
        const val EarthRadiusMeters = 6_371_000.0

        /**
         * Must list exactly the keys encode writes, or decode rejects every stored blob.
         */
        val Keys = setOf(
            "schema_version",
            "account_ref",
            "session_epoch",
            "event_id",
            "course_id",
            "session_ref",
            "device_id",
            "started_at_ms",
            "distance_meters",
            "anchor_latitude",
            "anchor_longitude",
            "anchor_accuracy_meters",
            "last_sample_at_ms",
            "candidate_latitude",
            "candidate_longitude",
            "candidate_accuracy_meters",
            "candidate_at_ms",
            "server_received_at_ms",
            "server_committed_at_ms",
            "pending_sample_count",
            "tracking_state",
            "updated_at_ms",
        )

        // Haversine great-circle distance.
        fun distanceMeters(
            startLatitude: Double,
            startLongitude: Double,
            endLatitude: Double,
            endLongitude: Double,
        ): Double {
            val startLat = Math.toRadians(startLatitude)
            val endLat = Math.toRadians(endLatitude)
            val latDelta = endLat - startLat
            // Longitude difference is not wrapped, but the squared sine is periodic, so crossing
            // ±180° still gives the short distance.
            val lonDelta = Math.toRadians(endLongitude - startLongitude)
            // Example: a 0.001° latitude step with equal longitudes gives 6_371_000 × 0.001 ×
            // π/180 ≈ 111.2 m.
            val a = sin(latDelta / 2.0) * sin(latDelta / 2.0) +
                cos(startLat) * cos(endLat) *
                (sin(lonDelta / 2.0) * sin(lonDelta / 2.0))
            // Rounding can push the term slightly outside 0..1, where sqrt or asin would return
            // NaN.
            val clamped = min(1.0, max(0.0, a))
            return 2.0 * EarthRadiusMeters * asin(sqrt(clamped))
        }
    }
}
