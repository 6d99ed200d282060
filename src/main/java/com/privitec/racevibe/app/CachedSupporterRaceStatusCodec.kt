package com.privitec.racevibe.app

import org.json.JSONObject

/**
 * String form of the home supporter card's cached status, kept in a SupporterRaceCacheBacking.
 * The lifecycle keys are written only for Declared, as JSON null when unset, like
 * SupporterCheerCache.
 */
object CachedSupporterRaceStatusCodec {
    private const val MaximumBytes = 4_096

    fun encode(value: CachedSupporterRaceStatus): String {
        val lifecycle = value.lifecycle
        val root = JSONObject()
            .put("schema_version", 1)
            .put("account_scope", value.accountScope)
            .put("event_id", value.eventId)
            .put("public_ref", value.publicRef)
            .put("race_status", value.raceStatus.name)
            .put("lifecycle_declared", lifecycle is TrackingLifecycle.Declared)
        if (lifecycle is TrackingLifecycle.Declared) {
            root.put("started_at_ms", lifecycle.startedAtMs ?: JSONObject.NULL)
            root.put("finished_at_ms", lifecycle.finishedAtMs ?: JSONObject.NULL)
            root.put("tracking_state", lifecycle.trackingState ?: JSONObject.NULL)
        }
        return root.toString()
    }

    /**
     * Any failed check gives null.
     */
    fun decode(raw: String): CachedSupporterRaceStatus? = runCatching {
        val root = StrictJson.objectValue(raw.toByteArray(), MaximumBytes) ?: error("root")
        val declared = StrictJson.strictBoolean(root.opt("lifecycle_declared")) ?: error("declared")
        val extra = setOf("started_at_ms", "finished_at_ms", "tracking_state")
        require(StrictJson.exactKeys(root, setOf("schema_version", "account_scope", "event_id", "public_ref", "race_status",
            "lifecycle_declared"), if (declared) extra else emptySet()))
        if (declared) require(extra.all(root::has))
        require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
        val account = StrictJson.boundedString(root.opt("account_scope"), 16..128)?.takeIf(AccountIdentifier::isAccountRef)
            ?: error("account")
        val event = StrictJson.boundedString(root.opt("event_id"), 3..40)?.takeIf(::validEvent) ?: error("event")
        val ref = StrictJson.boundedString(root.opt("public_ref"), 20..96)?.takeIf(::validPublicRef) ?: error("ref")
        val status = RunnerRaceStatus.valueOf(StrictJson.boundedString(root.opt("race_status"), 1..24) ?: error("status"))
        val lifecycle = if (declared) TrackingLifecycle.Declared(
            optionalLong(root, "started_at_ms"), optionalLong(root, "finished_at_ms"), optionalString(root, "tracking_state"),
        ) else TrackingLifecycle.Legacy
        CachedSupporterRaceStatus(account, event, ref, status, lifecycle)
    }.getOrNull()

    private fun optionalLong(root: JSONObject, key: String): Long? =
        if (root.opt(key) == JSONObject.NULL) null else StrictJson.strictLong(root.opt(key))?.takeIf { it > 0 } ?: error(key)

    private fun optionalString(root: JSONObject, key: String): String? =
        if (root.opt(key) == JSONObject.NULL) null else StrictJson.boundedString(root.opt(key), 1..24) ?: error(key)
}
