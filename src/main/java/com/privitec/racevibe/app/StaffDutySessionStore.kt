/*
 * Persists the local staff duty session as a small versioned JSON blob through a pluggable
 * backing. Save validates, encodes and replaces the blob. Load reads, strictly parses and
 * revalidates it, so the same rules gate both directions. All three operations hold the shared
 * tracking artifact lock.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

class StaffDutySessionStore internal constructor(
    private val backing: CredentialBlobBacking,
) {
    /**
     * The lock is the same one other tracking artifacts use, so reads and writes never interleave
     * with them.
     */
    fun load(): StaffDutyLocalSession? = synchronized(RunnerTrackingArtifactLock) {
        backing.read()?.let(::decode)
    }

    fun save(value: StaffDutyLocalSession): Boolean = synchronized(RunnerTrackingArtifactLock) {
        // The && short-circuits, so an invalid session never reaches the backing; the elvis is a
        // second guard, since encode returns null only when valid fails.
        valid(value) && backing.replace(encode(value) ?: return@synchronized false)
    }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    companion object {
        const val SchemaVersion = 1L
        const val MaximumBytes = 2_048

        fun valid(value: StaffDutyLocalSession): Boolean =
            RunnerIdentityDecoder.validSlug(value.eventId) &&
                RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) &&
                value.startedAtMs > 0L &&
                RunnerTrackingLifecycleContract.periodsAccepted(
                    courseId = "STAFF",
                    sampleAfterMs = value.sampleAfterMs,
                    uploadAfterMs = value.uploadAfterMs,
                ) &&
                value.startBatteryPercent?.let { it in 0..100 } != false

        fun encode(value: StaffDutyLocalSession): ByteArray? {
            if (!valid(value)) return null
            return JSONObject()
                .put("schema_version", SchemaVersion)
                .put("event_id", value.eventId)
                .put("session_ref", value.sessionRef)
                .put("started_at_ms", value.startedAtMs)
                .put("sample_after_ms", value.sampleAfterMs)
                .put("upload_after_ms", value.uploadAfterMs)
                .put("start_battery_percent", value.startBatteryPercent ?: JSONObject.NULL)
                .put("resumed", value.resumed)
                .toString()
                .toByteArray(Charsets.UTF_8)
        }

        fun decode(bytes: ByteArray): StaffDutyLocalSession? {
            val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
            // Any schema version other than 1, or a missing one, makes load return null rather
            // than guess at the layout.
            if (StrictJson.strictLong(json.opt("schema_version")) != SchemaVersion) return null
            val eventId = StrictJson.boundedString(json.opt("event_id"), 3..40) ?: return null
            val sessionRef = StrictJson.boundedString(json.opt("session_ref"), 8..96) ?: return null
            val startedAtMs = StrictJson.strictLong(json.opt("started_at_ms")) ?: return null
            // toInt keeps only the low 32 bits; the final valid check decides whether the
            // resulting period is accepted.
            val sampleAfterMs = StrictJson.strictLong(json.opt("sample_after_ms"))?.toInt() ?: return null
            val uploadAfterMs = StrictJson.strictLong(json.opt("upload_after_ms"))?.toInt() ?: return null
            // A battery value that strictLong does not accept becomes null instead of failing the
            // decode, matching the nullable field.
            val battery = StrictJson.strictLong(json.opt("start_battery_percent"))?.toInt()
            val resumed = StrictJson.strictBoolean(json.opt("resumed")) ?: return null
            return StaffDutyLocalSession(
                eventId = eventId,
                sessionRef = sessionRef,
                startedAtMs = startedAtMs,
                sampleAfterMs = sampleAfterMs,
                uploadAfterMs = uploadAfterMs,
                startBatteryPercent = battery,
                resumed = resumed,
            ).takeIf(::valid)
        }
    }
}
