/*
 * Keeps a durable, encrypted queue of location samples for one tracking session and hands them out
 * as leased upload batches. Each change builds a new State copy and persists it through encode,
 * the cipher and the backing store. Only after that write succeeds is the copy swapped into
 * memory, so a failed write leaves the in-memory state as it was. Callers append samples and then
 * acquire a lease, whose JSON envelope is stored with the state so a retry returns the same bytes.
 * They then acknowledge the server receipt, which drops the uploaded samples; freezeFinalSequence
 * closes the stream, and adoptServerAccepted moves the acceptance watermark from a server figure.
 * Every public method and the initial load run under the shared RunnerTrackingArtifactLock.
 */
package com.privitec.racevibe.app

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The binding ties stored state to one account, event, course, session and device, and nowMs is
 * the clock used for send times. The default batchId yields "rvbatch_" plus 32 hex characters, 40
 * in all, which fits the 16 to 128 character rule in validBatchId.
 */
internal class EncryptedRunnerLocationOutbox(
    private val binding: RunnerLocationOutboxBinding,
    private val backing: RunnerLocationBlobBacking,
    private val cipher: CredentialCipher,
    private val nowMs: () -> Long,
    private val batchId: () -> String = {
        "rvbatch_${java.util.UUID.randomUUID().toString().replace("-", "").lowercase()}"
    },
) {
    // One stored point. json() writes exactly the SampleKeys set, and the same objects go into
    // both the saved state and the upload envelope.
    private data class Sample(val sequence: Long, val timestampMs: Long, val latitude: Double, val longitude: Double, val accuracy: Double, val quality: RunnerLocationQuality) {
        fun json() = JSONObject().put("sequence", sequence).put("timestamp_ms", timestampMs).put("latitude", latitude).put("longitude", longitude).put("horizontalAccuracy", accuracy).put("quality", quality.name)
    }
    // A leased batch together with its exact envelope bytes. lease() hands out a copy of the body,
    // so a caller changing the returned array cannot alter the stored bytes. matches compares body
    // content, not identity.
    private data class Prepared(val batchId: String, val firstSequence: Long, val lastSequence: Long, val pointCount: Int, val body: ByteArray) {
        fun lease() = RunnerLocationBatchLease(batchId, firstSequence, lastSequence, pointCount, body.copyOf())
        fun matches(value: RunnerLocationBatchLease) = batchId == value.batchId && firstSequence == value.firstSequence && lastSequence == value.lastSequence && pointCount == value.pointCount && body.contentEquals(value.body)
        fun json() = JSONObject().put("batch_id", batchId).put("first_sequence", firstSequence).put("last_sequence", lastSequence).put("point_count", pointCount).put("body_base64", Base64.getEncoder().encodeToString(body))
    }
    // decode enforces these rules on reload: nextSequence is at least 1, acceptedThroughSequence
    // is below nextSequence, and samples are a consecutive run above the watermark and below
    // nextSequence. The defaults are an empty outbox whose first sample gets sequence 1.
    private data class State(val nextSequence: Long = 1, val acceptedThroughSequence: Long = 0, val frozenFinalSequence: Long? = null, val prepared: Prepared? = null, val samples: List<Sample> = emptyList())

    // The state is loaded once at construction, so an invalid binding or an unreadable store makes
    // the constructor throw.
    private var state = synchronized(RunnerTrackingArtifactLock) { load() }

    // Returns the sequence assigned to the new sample. For example, on a fresh outbox it returns 1
    // and leaves nextSequence at 2.
    fun append(input: RunnerLocationSampleInput): Long = synchronized(RunnerTrackingArtifactLock) {
        if (state.frozenFinalSequence != null) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.FINISH_ALREADY_FROZEN)
        // A full queue is reported as CAPACITY_EXCEEDED even when the input is also invalid. The
        // count covers only samples that are not yet acknowledged, up to 10,000.
        if (!validSample(input) || state.samples.size >= MaximumSamples) throw RunnerLocationOutboxException(if (state.samples.size >= MaximumSamples) RunnerLocationOutboxFailure.CAPACITY_EXCEEDED else RunnerLocationOutboxFailure.INVALID_SAMPLE)
        val sequence = state.nextSequence
        val next = state.copy(nextSequence = sequence + 1, samples = state.samples + Sample(sequence, input.timestampMs, input.latitude, input.longitude, input.horizontalAccuracy, quality(input.horizontalAccuracy)))
        persist(next)
        state = next
        sequence
    }

    // Idempotent: once frozen, later calls return the stored value. After samples 1..7,
    // nextSequence is 8 and the freeze lands on 7. With no samples at all it lands on 0. After
    // that, append always throws.
    fun freezeFinalSequence(): Long = synchronized(RunnerTrackingArtifactLock) {
        state.frozenFinalSequence ?: ((state.nextSequence - 1).also { val next = state.copy(frozenFinalSequence = it); persist(next); state = next })
    }

    fun acquireBatch(battery: RunnerBatterySnapshot): RunnerLocationBatchLease? = synchronized(RunnerTrackingArtifactLock) {
        // An outstanding lease is returned unchanged, without checking the battery argument or
        // building a new envelope, so retries get the same batch id and body.
        state.prepared?.let { return@synchronized it.lease() }
        if (!validBattery(battery)) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_SAMPLE)
        // Without a freeze there is no upper bound. With one, samples above the frozen sequence
        // are never put into a batch.
        val final = state.frozenFinalSequence ?: Long.MAX_VALUE
        // Samples are consecutive and in order, so this takes the oldest unacknowledged run. With
        // 1,234 pending starting at 1, the first batch is 1..500.
        val candidates = state.samples.asSequence().filter { it.sequence <= final }.take(MaximumBatchPoints).toList()
        // Returns null when nothing is eligible, and stores nothing in that case.
        if (candidates.isEmpty()) return@synchronized null
        val id = batchId()
        if (!validBatchId(id)) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_BINDING)
        // The send time is never earlier than the newest sample in the batch. A clock reading of
        // 1,000 with a newest timestamp of 1,200 gives 1,200.
        val sentAt = maxOf(nowMs(), candidates.maxOf { it.timestampMs })
        val body = envelope(id, candidates, battery, sentAt)
        // An envelope over 128 KiB is rejected before anything is persisted, so no lease is
        // stored.
        if (body.size > MaximumEnvelopeBytes) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.CAPACITY_EXCEEDED)
        val prepared = Prepared(id, candidates.first().sequence, candidates.last().sequence, candidates.size, body)
        val next = state.copy(prepared = prepared)
        persist(next)
        state = next
        prepared.lease()
    }

    // The lease must match the stored batch field for field, including its body bytes. The receipt
    // must confirm both the count and the last sequence. For batch 1..500 that means 500 points
    // through sequence 500, which leaves samples from 501 on.
    fun acknowledge(lease: RunnerLocationBatchLease, receipt: RunnerLocationUploadReceipt) = synchronized(RunnerTrackingArtifactLock) {
        // With no outstanding batch, any acknowledgement is treated as a mismatch.
        val prepared = state.prepared ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.RECEIPT_MISMATCH)
        if (!prepared.matches(lease) || receipt.acceptedPointCount != prepared.pointCount || receipt.acceptedThroughSequence != prepared.lastSequence) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.RECEIPT_MISMATCH)
        // maxOf keeps the watermark from moving backwards if adoptServerAccepted has already
        // raised it.
        val next = state.copy(acceptedThroughSequence = maxOf(state.acceptedThroughSequence, prepared.lastSequence), prepared = null, samples = state.samples.filter { it.sequence > prepared.lastSequence })
        persist(next)
        state = next
    }

    fun adoptServerAccepted(serverAcceptedThroughSequence: Long): Long = synchronized(RunnerTrackingArtifactLock) {
        val current = state.acceptedThroughSequence
        // The watermark only moves forward. A lower or equal server value leaves state untouched
        // and returns the current value.
        // The adopted value never reaches past the last assigned local sequence.
        val adopted = minOf(serverAcceptedThroughSequence, state.nextSequence - 1)
        if (adopted <= current) return@synchronized current
        // A prepared batch survives only if its first sequence lies beyond the adopted watermark.
        // Otherwise it is discarded along with the accepted samples.
        val prepared = state.prepared?.takeIf { it.firstSequence > adopted }
        // Example: nextSequence 8, watermark 3, server value 20. The adopted value is 7, samples
        // up to 7 are dropped, and a prepared batch starting at 4 is discarded.
        val next = state.copy(
            acceptedThroughSequence = adopted,
            prepared = prepared,
            samples = state.samples.filter { it.sequence > adopted },
        )
        persist(next)
        state = next
        adopted
    }

    // A snapshot of the pending sample count, the watermark, the frozen sequence and whether a
    // lease is outstanding.
    fun summary() = synchronized(RunnerTrackingArtifactLock) { RunnerLocationOutboxSummary(state.samples.size, state.acceptedThroughSequence, state.frozenFinalSequence, state.prepared != null) }

    // The binding is checked before any read. A store with no blob gives a fresh State.
    private fun load(): State {
        if (!validBinding(binding)) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_BINDING)
        val encrypted = backing.read() ?: return State()
        // Oversize data, decrypt errors and a null decode all surface as STORAGE_UNAVAILABLE.
        // Their detail is lost.
        return try {
            // The 8 MiB ciphertext cap is checked before decrypting, and the 6 MiB plaintext cap
            // after.
            require(encrypted.size <= MaximumStoredBytes)
            cipher.decrypt(encrypted).let { bytes ->
                require(bytes.size <= MaximumPlaintextBytes)
                decode(bytes) ?: error("state")
            }
        } catch (e: Exception) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        }
    }

    // An oversize plaintext is reported as CAPACITY_EXCEEDED. Encryption failure, oversize
    // ciphertext or a refused replace become STORAGE_UNAVAILABLE. Callers assign state only after
    // this returns.
    private fun persist(value: State) {
        val plaintext = encode(value)
        if (plaintext.size > MaximumPlaintextBytes) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.CAPACITY_EXCEEDED)
        val encrypted = runCatching { cipher.encrypt(plaintext) }.getOrNull()?.takeIf { it.size <= MaximumStoredBytes }
            ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        if (!backing.replace(encrypted)) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
    }

    private fun encode(value: State): ByteArray {
        val samples = JSONArray().apply { value.samples.forEach { put(it.json()) } }
        // Writing the binding fields lets decode reject a blob from another account or session.
        // The key set must equal StateKeys for a reload to succeed.
        return JSONObject()
            .put("schema_version", 2)
            .put("account_ref", binding.accountRef)
            .put("session_epoch", binding.sessionEpoch)
            .put("event_id", binding.eventId)
            .put("course_id", binding.courseId)
            .put("session_ref", binding.sessionRef)
            .put("device_id", binding.deviceId)
            .put("started_at_ms", binding.startedAtMs)
            .put("next_sequence", value.nextSequence)
            .put("accepted_through_sequence", value.acceptedThroughSequence)
            .put("frozen_final_sequence", value.frozenFinalSequence ?: JSONObject.NULL)
            .put("prepared_batch", value.prepared?.json() ?: JSONObject.NULL)
            .put("samples", samples)
            .toString().toByteArray(Charsets.UTF_8)
    }

    // Returns null on any deviation, and load turns that null into a storage failure.
    private fun decode(bytes: ByteArray): State? {
        val root = StrictJson.objectValue(bytes, MaximumPlaintextBytes) ?: return null
        if (!StrictJson.exactKeys(root, StateKeys)) return null
        if (StrictJson.strictLong(root.opt("schema_version")) != 2L
        ) return null
        // Stored values are compared with the binding by equality, so any differing value or type
        // rejects the whole blob.
        if (root.opt("account_ref") != binding.accountRef ||
            root.opt("event_id") != binding.eventId ||
            root.opt("session_epoch") != binding.sessionEpoch ||
            root.opt("course_id") != binding.courseId ||
            root.opt("session_ref") != binding.sessionRef ||
            root.opt("device_id") != binding.deviceId
        ) return null
        if (StrictJson.strictLong(root.opt("started_at_ms")) != binding.startedAtMs) return null
        // nextSequence must be at least 1, and the watermark must lie between 0 and nextSequence
        // minus 1.
        val nextSequence = StrictJson.strictLong(root.opt("next_sequence"))?.takeIf { it >= 1 } ?: return null
        val acceptedThrough = StrictJson.strictLong(root.opt("accepted_through_sequence"))?.takeIf { it >= 0 && it < nextSequence } ?: return null
        // The frozen sequence is either a number or an explicit JSON null.
        val frozenFinal = nullableLong(root.opt("frozen_final_sequence"))
            ?: if (root.opt("frozen_final_sequence") != JSONObject.NULL) return null else null
        // With watermark 3 and nextSequence 8, a frozen value is accepted only in 3..7.
        if (frozenFinal != null && (acceptedThrough > frozenFinal || frozenFinal >= nextSequence)) return null
        val sampleArray = root.opt("samples") as? JSONArray ?: return null
        if (sampleArray.length() > MaximumSamples) return null
        // Any entry that is not an object, or that fails sample(), aborts the whole decode through
        // the non-local return.
        val samples = buildList {
            for (i in 0 until sampleArray.length()) add(sample(sampleArray.opt(i) as? JSONObject ?: return null) ?: return null)
        }
        // Together with the next two checks, this keeps the samples to a consecutive run strictly
        // between the watermark and nextSequence. With watermark 3 and nextSequence 8, run 4,5,6
        // passes, while 4,6 or 3,4 fail.
        if (samples.zipWithNext().any { (left, right) -> right.sequence != left.sequence + 1 }) return null
        if (samples.firstOrNull()?.let { it.sequence <= acceptedThrough } == true) return null
        if (samples.lastOrNull()?.let { it.sequence >= nextSequence } == true) return null
        // prepared_batch must be an explicit JSON null or an object. A missing key is already
        // excluded by the exact key check.
        val prepared = when (val value = root.opt("prepared_batch")) {
            JSONObject.NULL -> null
            is JSONObject -> prepared(value) ?: return null
            else -> return null
        }
        // The stored samples in the batch range must number exactly pointCount and start and end
        // on its bounds. The saved envelope must also parse back consistently.
        if (prepared != null) {
            val preparedSamples = samples.filter { it.sequence in prepared.firstSequence..prepared.lastSequence }
            if (preparedSamples.size != prepared.pointCount || preparedSamples.firstOrNull()?.sequence != prepared.firstSequence || preparedSamples.lastOrNull()?.sequence != prepared.lastSequence || !validPreparedBody(prepared)) return null
        }
        return State(nextSequence, acceptedThrough, frozenFinal, prepared, samples)
    }

    // Keys must match exactly. Sequence must be at least 1 and the timestamp positive, and the
    // coordinates and accuracy must be finite and within their ranges.
    private fun sample(value: JSONObject): Sample? {
        if (!StrictJson.exactKeys(value, SampleKeys)) return null
        return Sample(
            StrictJson.strictLong(value.opt("sequence"))?.takeIf { it >= 1 } ?: return null,
            StrictJson.strictLong(value.opt("timestamp_ms"))?.takeIf { it > 0 } ?: return null,
            number(value.opt("latitude"), -90.0, 90.0) ?: return null,
            number(value.opt("longitude"), -180.0, 180.0) ?: return null,
            number(value.opt("horizontalAccuracy"), 0.0, MaximumAccuracy) ?: return null,
            value.opt("quality")
                ?.takeIf { it is String }
                ?.let { (it as String).runCatching { RunnerLocationQuality.valueOf(this) }.getOrNull() }
                ?.let { parsed ->
                    val accuracy = number(value.opt("horizontalAccuracy"), 0.0, MaximumAccuracy) ?: return null
                    // A current label is kept only when it equals the quality recomputed from
                    // accuracy. For example, "MEDIUM" with 12 m recomputes to GOOD and falls
                    // through.
                    parsed.takeIf { it == quality(accuracy) }
                }
                // Falls back to the older quality labels when the stored one doesn't match the accuracy.
                ?: value.opt("quality").let { raw ->
                    if (raw !is String) return null
                    val accuracy = number(value.opt("horizontalAccuracy"), 0.0, MaximumAccuracy) ?: return null
                    // If neither the current nor the legacy mapping fits, the sample, and so the
                    // whole state, is rejected.
                    legacyQuality(raw, accuracy) ?: return null
                },
        )
    }

    // The count must be 1..500 and must equal the span of the range. First 4 and last 6 require a
    // count of 3.
    private fun prepared(value: JSONObject): Prepared? {
        if (!StrictJson.exactKeys(value, PreparedKeys)) return null
        val id = value.opt("batch_id") as? String ?: return null
        if (!validBatchId(id)) return null
        val first = StrictJson.strictLong(value.opt("first_sequence"))?.takeIf { it >= 1 } ?: return null
        val last = StrictJson.strictLong(value.opt("last_sequence"))?.takeIf { it >= first } ?: return null
        val count = StrictJson.strictLong(value.opt("point_count"))?.takeIf { it in 1..MaximumBatchPoints }?.toInt() ?: return null
        // Base64 that does not decode yields null rather than throwing.
        val body = (value.opt("body_base64") as? String)?.let { raw -> runCatching { Base64.getDecoder().decode(raw) }.getOrNull() } ?: return null
        if (body.size !in 1..MaximumEnvelopeBytes || (last - first + 1) != count.toLong()) return null
        return Prepared(id, first, last, count, body)
    }

    // Re-parses the stored envelope. It checks the key sets, schema versions, session, device,
    // platform, batch id, sample count and the first and last sequences. Sample coordinates are
    // not compared with the stored samples.
    private fun validPreparedBody(prepared: Prepared): Boolean {
        val root = StrictJson.objectValue(prepared.body, MaximumEnvelopeBytes) ?: return false
        if (!StrictJson.exactKeys(root, EnvelopeKeys)) return false
        if (StrictJson.strictLong(root.opt("schema_version")) != 2L
        ) return false
        if (root.opt("tracking_session_ref") != binding.sessionRef || root.opt("delivery_ack") != JSONObject.NULL) return false
        val batch = root.opt("workout_batch") as? JSONObject ?: return false
        if (!StrictJson.exactKeys(batch, BatchKeys)) return false
        if (StrictJson.strictLong(batch.opt("schema_version")) != 2L
        ) return false
        if (batch.opt("dev_session_id") != binding.sessionRef || batch.opt("dev_device_id") != binding.deviceId || batch.opt("dev_device_platform") != "ANDROID" || batch.opt("dev_batch_id") != prepared.batchId) return false
        val samples = batch.opt("samples") as? JSONArray ?: return false
        if (samples.length() != prepared.pointCount) return false
        return StrictJson.strictLong((samples.opt(0) as? JSONObject)?.opt("sequence") ?: return false) == prepared.firstSequence &&
            StrictJson.strictLong((samples.opt(samples.length() - 1) as? JSONObject)?.opt("sequence") ?: return false) == prepared.lastSequence
    }

    // created_at_ms is the first sample's timestamp, and samples must be non-empty. The key sets
    // written here must stay equal to EnvelopeKeys and BatchKeys, or a reloaded lease fails
    // validPreparedBody.
    private fun envelope(id: String, samples: List<Sample>, battery: RunnerBatterySnapshot, sentAtMs: Long): ByteArray {
        if (sentAtMs < 0) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.INVALID_SAMPLE)
        val samplesArray = JSONArray().apply { samples.forEach { put(it.json()) } }
        val batteryJson = JSONObject()
            .put("percent", battery.percent)
            .put("charging", battery.charging ?: JSONObject.NULL)
            .put("low_power_mode", battery.lowPowerMode ?: JSONObject.NULL)
            .put("measured_at_ms", battery.measuredAtMs)
        return JSONObject()
            .put("schema_version", 2)
            .put("tracking_session_ref", binding.sessionRef)
            .put("workout_batch", JSONObject()
                .put("schema_version", 2)
                .put("dev_session_id", binding.sessionRef)
                .put("dev_device_id", binding.deviceId)
                .put("dev_device_platform", "ANDROID")
                .put("dev_batch_id", id)
                .put("created_at_ms", samples.first().timestampMs)
                .put("client_sent_at_ms", sentAtMs)
                .put("battery", batteryJson)
                .put("samples", samplesArray))
            .put("delivery_ack", JSONObject.NULL)
            .toString().toByteArray(Charsets.UTF_8)
    }

    // deviceId must be 16 to 128 characters of letters, digits, underscore or hyphen.
    // isLetterOrDigit also admits non-ASCII letters and digits.
    private fun validBinding(value: RunnerLocationOutboxBinding) = AccountIdentifier.isAccountRef(value.accountRef) && AccountSessionEpoch.isValid(value.sessionEpoch) && RunnerIdentityDecoder.validSlug(value.eventId) && RunnerIdentityDecoder.validSlug(value.courseId) && RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) && value.deviceId.length in 16..128 && value.deviceId.all { it.isLetterOrDigit() || it == '_' || it == '-' } && value.startedAtMs > 0

    // Samples timed before the session start are rejected. NaN or infinite values fail isFinite,
    // and all bounds are inclusive.
    private fun validSample(value: RunnerLocationSampleInput) = value.timestampMs >= binding.startedAtMs && value.latitude.isFinite() && value.latitude in -90.0..90.0 && value.longitude.isFinite() && value.longitude in -180.0..180.0 && value.horizontalAccuracy.isFinite() && value.horizontalAccuracy in 0.0..MaximumAccuracy

    private fun validBattery(value: RunnerBatterySnapshot) = value.percent in 0..100 && value.measuredAtMs >= 0

    private fun validBatchId(value: String) = value.length in 16..128 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }

    // Bands are inclusive at the top: 10.0 m is GOOD, 10.5 m and 30.0 m are MEDIUM, and 30.1 m is
    // LOW.
    private fun quality(accuracy: Double) = when {
        accuracy <= 10.0 -> RunnerLocationQuality.GOOD
        accuracy <= 30.0 -> RunnerLocationQuality.MEDIUM
        else -> RunnerLocationQuality.LOW
    }

    // Maps the older GOOD / DEGRADED / POOR labels onto the current qualities.
    private fun legacyQuality(value: String, accuracy: Double) = when {
        // The legacy bands use 20 m and 50 m rather than 10 m and 30 m. "DEGRADED" at 35 m maps to
        // MEDIUM, while "GOOD" at 25 m gives null.
        value == "GOOD" && accuracy <= 20.0 -> RunnerLocationQuality.GOOD
        value == "DEGRADED" && accuracy > 20.0 && accuracy <= 50.0 -> RunnerLocationQuality.MEDIUM
        value == "POOR" && accuracy > 50.0 -> RunnerLocationQuality.LOW
        else -> null
    }

    // Accepts any JSON number, integer or decimal, within inclusive bounds. Returns null for other
    // types or non-finite values.
    private fun number(value: Any?, minimum: Double, maximum: Double) = (value as? Number)?.toDouble()?.takeIf { it.isFinite() && it in minimum..maximum }
    // Yields null both for JSON null and for values that are not strict longs, so the caller
    // separately requires an explicit JSON null.
    private fun nullableLong(value: Any?) = StrictJson.strictLong(value)

    private companion object {
        // These caps bound pending samples, points per batch, envelope size, state plaintext and
        // stored ciphertext.
        const val MaximumSamples = 10_000
        const val MaximumBatchPoints = 500
        const val MaximumEnvelopeBytes = 128 * 1024
        const val MaximumPlaintextBytes = 6 * 1024 * 1024
        const val MaximumStoredBytes = 8 * 1024 * 1024
        const val MaximumAccuracy = 1_000.0
        // These sets are matched exactly by StrictJson.exactKeys, so an extra or missing key
        // rejects the data. They must stay in step with what encode, json() and envelope write.
        val StateKeys = setOf("schema_version", "account_ref", "session_epoch", "event_id", "course_id", "session_ref", "device_id", "started_at_ms", "next_sequence", "accepted_through_sequence", "frozen_final_sequence", "prepared_batch", "samples")
        val SampleKeys = setOf("sequence", "timestamp_ms", "latitude", "longitude", "horizontalAccuracy", "quality")
        val PreparedKeys = setOf("batch_id", "first_sequence", "last_sequence", "point_count", "body_base64")
        val EnvelopeKeys = setOf("schema_version", "tracking_session_ref", "workout_batch", "delivery_ack")
        val BatchKeys = setOf("schema_version", "dev_session_id", "dev_device_id", "dev_device_platform", "dev_batch_id", "created_at_ms", "client_sent_at_ms", "battery", "samples")
    }
}
