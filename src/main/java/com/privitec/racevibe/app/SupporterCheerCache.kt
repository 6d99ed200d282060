/*
 * Keeps one cached cheer view, for one account and one event, as a JSON string in a backing store,
 * and rebuilds it with strict parsing. save checks that runners match the event and the follow
 * list before replacing the stored text. restore clears the store when the arguments are invalid,
 * the text can't be decoded, or it belongs to another account or event. Restored runners pass
 * through offlineProjection, so cached progress comes back marked OFFLINE. A missing stored value
 * just yields null.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable account/event-scoped cheer cache.
 * The serialized payload never contains device, profile, client, or cheer identity.
 */
class SupporterCheerCache(private val backing: SupporterCheerCacheBacking) {
    /**
     * Returns false without writing if any of these fails: the account ref is invalid, follows or
     * availability name another event, there are more than 10 runners, or a runner is from another
     * event or missing from the follow list. Otherwise it returns what backing.replace returns.
     */
    fun save(value: CachedSupporterCheer): Boolean {
        if (!(AccountIdentifier.isAccountRef(value.accountRef) && value.eventId == value.follows.eventId &&
            value.eventId == value.availability.eventId && value.runners.size <= 10 &&
            value.runners.all { it.eventId == value.eventId && it.publicRef in value.follows.publicRefs })) return false
        return backing.replace(encode(value).toString())
    }

    fun restore(accountRef: String, eventId: String): CachedSupporterCheer? {
        // Invalid arguments also wipe the stored entry, not only a mismatch.
        if (!AccountIdentifier.isAccountRef(accountRef) || !validEvent(eventId)) {
            backing.clear()
            return null
        }
        // An empty store is a plain miss and is left untouched.
        val raw = backing.read() ?: return null
        val cached = decode(raw)
        if (cached == null) {
            backing.clear()
            return null
        }
        // An entry for a different account or event is cleared, not kept, so it can't leak into
        // another session's view.
        if (cached.accountRef != accountRef || cached.eventId != eventId) {
            backing.clear()
            return null
        }
        // Cached rows are evidence, not proof that any source remained CURRENT offline.
        return cached.copy(runners = cached.runners.map(::offlineProjection))
    }

    fun clear() = backing.clear()

    /**
     * Legacy lifecycles pass through unchanged. A Declared state of CURRENT becomes STALE, and any
     * other state, including null, is kept. Freshness and age bucket are always overwritten with
     * OFFLINE and UNKNOWN.
     */
    private fun offlineProjection(value: SupporterRunnerSnapshot): SupporterRunnerSnapshot {
        val lifecycle = when (val current = value.progress.lifecycle) {
            TrackingLifecycle.Legacy -> TrackingLifecycle.Legacy
            is TrackingLifecycle.Declared -> current.copy(
                trackingState = if (current.trackingState == "CURRENT") "STALE" else current.trackingState,
            )
        }
        return value.copy(
            progress = value.progress.copy(freshness = "OFFLINE", dataAgeBucket = "UNKNOWN", lifecycle = lifecycle))
    }

    /**
     * Key names and nested schema versions here must match what decode and the two codecs accept,
     * or restore will discard the entry.
     */
    private fun encode(value: CachedSupporterCheer): JSONObject = JSONObject()
        .put("schema_version", 1)
        .put("account_ref", value.accountRef)
        .put("event_id", value.eventId)
        .put("availability", availabilityJson(value.availability))
        .put("follows", followJson(value.follows))
        .put("runners", JSONArray().also { array -> value.runners.forEach { array.put(runnerJson(it)) } })

    /**
     * Each check throws through error or require inside runCatching, so any bad field turns the
     * whole entry into null, never a partial result.
     */
    private fun decode(raw: String): CachedSupporterCheer? = runCatching {
        val root = StrictJson.objectValue(raw.toByteArray(), MaximumBytes) ?: error("root")
        require(StrictJson.exactKeys(root, setOf("schema_version", "account_ref", "event_id", "availability", "follows", "runners")))
        // Only schema version 1 is accepted.
        require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
        val account = StrictJson.boundedString(root.opt("account_ref"), 16..128)?.takeIf(AccountIdentifier::isAccountRef)
            ?: error("account")
        val event = StrictJson.boundedString(root.opt("event_id"), 3..40)?.takeIf(::validEvent) ?: error("event")
        // Nested objects are serialized again and handed to their codecs along with the event id
        // decoded from the root.
        val availability = CheerAvailabilityCodec.decode(
            (root.opt("availability") as? JSONObject ?: error("availability")).toString().toByteArray(), event) ?: error("availability")
        val follows = SupporterFollowCodec.decode(
            (root.opt("follows") as? JSONObject ?: error("follows")).toString().toByteArray(), event) ?: error("follows")
        val array = root.opt("runners") as? JSONArray ?: error("runners")
        // Repeats save's limit of 10 runners and its follow-list check, and also rejects duplicate
        // public refs.
        require(array.length() <= 10)
        val runners = (0 until array.length()).map { cachedRunner(array.opt(it) as? JSONObject ?: error("runner"), event) }
        require(runners.map { it.publicRef }.distinct().size == runners.size)
        require(runners.all { it.publicRef in follows.publicRefs })
        CachedSupporterCheer(account, event, availability, follows, runners)
    }.getOrNull()

    /**
     * Absent start and end times are written as JSON null rather than omitted.
     */
    private fun availabilityJson(value: CheerAvailability) = JSONObject()
        .put("schema_version", 1).put("event_id", value.eventId).put("reason", value.reason.name)
        .put("allows_text_cheer", value.allowsTextCheer).put("starts_at_ms", value.startsAtMs ?: JSONObject.NULL)
        .put("ends_at_ms", value.endsAtMs ?: JSONObject.NULL).put("time_zone", value.timeZone)
        .put("server_now_ms", value.serverNowMs)

    /**
     * Follows carry schema version 2, while the nested supporter window carries version 1.
     */
    private fun followJson(value: SupporterFollowSnapshot) = JSONObject()
        .put("schema_version", 2).put("event_id", value.eventId)
        .put("public_refs", JSONArray(value.publicRefs))
        .put("supporter_window", JSONObject().put("schema_version", 1).put("state", value.supporterWindow.state.name)
            .put("opens_at_ms", value.supporterWindow.opensAtMs)
            .put("closes_at_ms", value.supporterWindow.closesAtMs).put("as_of_ms", value.supporterWindow.asOfMs))

    private fun runnerJson(value: SupporterRunnerSnapshot): JSONObject {
        val lifecycle = value.progress.lifecycle
        val result = JSONObject().put("public_ref", value.publicRef).put("display_name", value.displayName)
            .put("course_id", value.courseId).put("race_status", value.raceStatus.name)
            .put("progress_percent", value.progress.progressPercent)
            .put("freshness", value.progress.freshness)
            .put("data_age_bucket", value.progress.dataAgeBucket)
            .put("lifecycle_declared", lifecycle is TrackingLifecycle.Declared)
        // Lifecycle keys are written only for Declared, and lifecycle_declared tells cachedRunner
        // whether to expect them.
        if (lifecycle is TrackingLifecycle.Declared) {
            result.put("started_at_ms", lifecycle.startedAtMs ?: JSONObject.NULL)
            result.put("finished_at_ms", lifecycle.finishedAtMs ?: JSONObject.NULL)
            result.put("tracking_state", lifecycle.trackingState ?: JSONObject.NULL)
        }
        return result
    }

    private fun cachedRunner(root: JSONObject, event: String): SupporterRunnerSnapshot {
        // The flag is read first because it decides which extra keys are allowed.
        val declared = StrictJson.strictBoolean(root.opt("lifecycle_declared")) ?: error("declared")
        val extra = setOf("started_at_ms", "finished_at_ms", "tracking_state")
        require(StrictJson.exactKeys(root, setOf("public_ref", "display_name", "course_id", "race_status", "progress_percent",
            "freshness", "data_age_bucket", "lifecycle_declared"), if (declared) extra else emptySet()))
        // When declared, all three lifecycle keys must be present, though each may hold JSON null.
        if (declared) require(extra.all(root::has))
        val ref = StrictJson.boundedString(root.opt("public_ref"), 20..96)?.takeIf(::validPublicRef) ?: error("ref")
        val name = StrictJson.boundedString(root.opt("display_name"), 1..80) ?: error("name")
        val course = StrictJson.boundedString(root.opt("course_id"), 1..96)?.takeIf(::validId) ?: error("course")
        // valueOf throws on an unknown status name, and decode's runCatching turns that into a
        // failed restore.
        val status = RunnerRaceStatus.valueOf(StrictJson.boundedString(root.opt("race_status"), 1..24) ?: error("status"))
        // Percent must be a multiple of 5 from 0 to 100: 45 passes, while 47 or 105 fails.
        val percent = StrictJson.strictLong(root.opt("progress_percent"))
            ?.takeIf { it in 0L..100L && it % 5 == 0L } ?: error("percent")
        // Freshness and age bucket must be one of the listed literals.
        val freshness = StrictJson.boundedString(root.opt("freshness"), 1..24)
            ?.takeIf { it in setOf("FRESH", "STALE", "OFFLINE", "PENDING") } ?: error("freshness")
        val age = StrictJson.boundedString(root.opt("data_age_bucket"), 1..24)
            ?.takeIf { it in setOf("UNDER_1_MIN", "1_TO_5_MIN", "5_TO_15_MIN", "OVER_15_MIN", "UNKNOWN") } ?: error("age")
        val lifecycle = if (declared) TrackingLifecycle.Declared(
            optionalLong(root, "started_at_ms"), optionalLong(root, "finished_at_ms"), optionalString(root, "tracking_state")
        ) else TrackingLifecycle.Legacy
        val progress = SupporterRaceProgress(event, ref, course, status, percent.toInt(), freshness, age, lifecycle)
        return SupporterRunnerSnapshot(event, ref, name, course, status, progress)
    }

    /**
     * JSON null maps to null. Any other value must be a long greater than zero, so 0 or a negative
     * time fails.
     */
    private fun optionalLong(root: JSONObject, key: String): Long? =
        if (root.opt(key) == JSONObject.NULL) null else StrictJson.strictLong(root.opt(key))?.takeIf { it > 0 } ?: error(key)

    /**
     * A non-null tracking state must be a string of 1 to 24 characters.
     */
    private fun optionalString(root: JSONObject, key: String): String? =
        if (root.opt(key) == JSONObject.NULL) null else StrictJson.boundedString(root.opt(key), 1..24) ?: error(key)

    private companion object {
        // 262,144 bytes, or 256 KiB, passed to the parser as the size bound for stored JSON.
        const val MaximumBytes = 262_144
    }
}
