// Stand-in for the app's backend (see stubs/README.md): supporter cheer. Supporters follow up to ten
// public runners per event, search the runner registry (seed "cheer"), read their followed
// runners' race progress and send cheers. Progress comes from the runner's latest tracking session
// (State.tracking, matched through the bib the session's account verified in Runners) or else from
// the seed's preloaded race; the course length and checkpoints are the event's (seed "events").
// Cheers are created once per account and client_request_id; the runner's cheer inbox reads
// [Cheer.sent] and moves a cheer's state on. Errors answer {"code","detail"}.
package stubs.server

import java.time.Instant

class Cheer(
    private val state: State,
    router: Router,
    private val accounts: Accounts,
    private val events: Events,
    private val runners: Runners,
) {
    /** A registry runner; publicRef = rvpub_ + the first 24 hex digits of SHA-256 of "<event_id>:<bib>". */
    class Runner(val eventId: String, val courseId: String, val bib: String, val displayName: String, val public: Boolean) {
        val publicRef = "rvpub_" + sha256Hex("$eventId:$bib".toByteArray()).take(24)

        /** The seed's preloaded race, absolute on the stand-in's clock from reset. */
        var startedAtMs: Long? = null
        var finishedAtMs: Long? = null
        var lastPositionAtMs: Long? = null
        var distanceKm = 0.0
    }

    /** A sent cheer. state: WAITING until the runner starts, RELEASED while racing; the inbox moves it on. */
    class SentCheer(
        val cheerRef: String,
        val accountRef: String,
        val clientRequestId: String,
        val eventId: String,
        val runner: Runner,
        val message: String,
        val createdAtMs: Long,
        var state: String,
        var updatedAtMs: Long,
    )

    private class Window(val timeZone: String, val startsAtMs: Long?, val endsAtMs: Long?, val suspended: Boolean)

    /** What a snapshot shows of a runner's race. */
    private class Race(val startedAtMs: Long?, val finishedAtMs: Long?, val lastPositionAtMs: Long?, val distanceKm: Double)

    private val registry = ArrayList<Runner>()
    private val windows = HashMap<String, Window>()
    private val follows = HashMap<String, LinkedHashSet<String>>()

    /** Every cheer sent, oldest first. */
    val sent = ArrayList<SentCheer>()

    init {
        state.onReset(::load)
        val base = "/v1/supporter/events/{event}"
        router.add(ApiHosts, "GET", "$base/follows") { answer(it) { account, event -> followState(account, event) } }
        router.add(ApiHosts, "POST", "$base/follows") { answer(it) { account, event -> follow(it, account, event) } }
        router.add(ApiHosts, "DELETE", "$base/follows/{ref}") { request ->
            answer(request) { account, event ->
                follows[key(account, event)]?.remove(request.params.getValue("ref"))
                followState(account, event)
            }
        }
        router.add(ApiHosts, "GET", "$base/runners") { answer(it) { _, event -> search(it, event) } }
        router.add(ApiHosts, "POST", "$base/following-snapshot") { answer(it) { _, event -> snapshot(it, event) } }
        router.add(ApiHosts, "GET", "$base/cheer-availability") { answer(it) { _, event -> availability(event) } }
        router.add(ApiHosts, "POST", "$base/cheers") { answer(it) { account, event -> createCheer(it, account, event) } }
        router.add(ApiHosts, "GET", "$base/cheers/{cheer}") { request ->
            answer(request) { account, event ->
                val cheer = sent.firstOrNull {
                    it.cheerRef == request.params["cheer"] && it.accountRef == account.ref && it.eventId == event
                } ?: throw HttpError(404, "not_found")
                receipt(cheer.also(::release))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        registry.clear(); windows.clear(); follows.clear(); sent.clear()
        val area = seed["cheer"] as Map<String, Any?>
        val now = state.now()
        (area["windows"] as List<Map<String, Any?>>).forEach {
            windows[it.text("event_id")] = Window(
                it.text("time_zone"), it["starts_at_ms"] as Long?, it["ends_at_ms"] as Long?, it["suspended"] == true,
            )
        }
        (area["runners"] as List<Map<String, Any?>>).forEach { item ->
            registry += Runner(item.text("event_id"), item.text("course_id"), item.text("bib"), item.text("display_name"), item.flag("public")).apply {
                // Minutes before the reset; a negative start is a start still to come.
                val race = item["preloaded_race"] as Map<String, Any?>? ?: return@apply
                startedAtMs = now - (race["started_minutes_ago"] as Number).toLong() * 60_000
                finishedAtMs = (race["finished_minutes_ago"] as Number?)?.let { now - it.toLong() * 60_000 }
                lastPositionAtMs = (race["last_position_minutes_ago"] as Number?)?.let { now - (it.toDouble() * 60_000).toLong() }
                distanceKm = (race["distance_km"] as Number?)?.toDouble() ?: 0.0
            }
        }
    }

    /** Runs a supporter call for the signed-in caller on a known event; errors in the supporter shape. */
    private fun answer(request: Request, handler: (Accounts.Account, String) -> Any?): Response =
        try {
            val account = accounts.account(request)
            val event = request.params.getValue("event")
            if (events.event(event) == null) throw HttpError(404, "not_found")
            json(200, handler(account, event))
        } catch (error: HttpError) {
            json(error.status, mapOf("code" to error.code, "detail" to error.code.replace('_', ' ')))
        }

    private fun key(account: Accounts.Account, eventId: String) = "${account.ref} $eventId"

    private fun followState(account: Accounts.Account, eventId: String): Map<String, Any?> = mapOf(
        "schema_version" to 2,
        "event_id" to eventId,
        "public_refs" to follows[key(account, eventId)].orEmpty().toList(),
        "supporter_window" to events.supporterWindow(events.event(eventId)!!),
    )

    private fun follow(request: Request, account: Accounts.Account, eventId: String): Map<String, Any?> {
        val body = request.json()
        if (body.keys != setOf("public_ref")) invalidInput()
        val ref = body.text("public_ref")
        if (events.supporterWindow(events.event(eventId)!!)["state"] != "OPEN") throw HttpError(403, "window_closed")
        registry.firstOrNull { it.eventId == eventId && it.publicRef == ref && it.visible() } ?: throw HttpError(404, "not_found")
        val followed = follows.getOrPut(key(account, eventId)) { LinkedHashSet() }
        if (ref !in followed && followed.size >= MaximumFollows) throw HttpError(409, "limit_reached")
        followed += ref
        return followState(account, eventId)
    }

    private fun search(request: Request, eventId: String): Map<String, Any?> {
        val query = request.query["q"].orEmpty().trim()
        if (query.length !in 2..80 || query.any { it.isISOControl() }) invalidInput()
        val course = request.query["course_id"]
        val found = registry.filter {
            it.eventId == eventId && it.visible() && (course == null || it.courseId == course) &&
                (it.displayName.contains(query, ignoreCase = true) || it.bib.equals(query, ignoreCase = true))
        }
        return mapOf("runners" to found.take(ResultLimit).map(::runnerJson), "result_limit" to ResultLimit)
    }

    private fun snapshot(request: Request, eventId: String): Map<String, Any?> {
        val body = request.json()
        val refs = body.list("public_refs").map { it as? String ?: invalidInput() }
        if (body.keys != setOf("public_refs") || refs.size !in 1..MaximumFollows || refs.distinct().size != refs.size) invalidInput()
        val rows = refs.map { ref ->
            val runner = registry.firstOrNull { it.eventId == eventId && it.publicRef == ref } ?: throw HttpError(404, "not_found")
            mapOf("runner" to runnerJson(runner), "progress" to progress(runner))
        }
        return mapOf("event_id" to eventId, "runners" to rows)
    }

    private fun runnerJson(runner: Runner): Map<String, Any?> = mapOf(
        "schema_version" to 1,
        "event_id" to runner.eventId,
        "public_ref" to runner.publicRef,
        "display_name" to runner.displayName,
        "bib" to runner.bib,
        "course_id" to runner.courseId,
        "race_status" to raceStatus(race(runner)),
        "visibility" to "PUBLIC",
    )

    /** The latest session on the runner's bib, by the account that verified it. */
    private fun Runner.session(): TrackingSession? = state.tracking.sessions.values.lastOrNull {
        it.eventId == eventId && runners.verifiedRunner(it.accountRef, it.eventId)?.bib == bib
    }

    /** A session on the runner's bib wins over the preloaded race. */
    private fun race(runner: Runner): Race {
        val session = runner.session() ?: return Race(runner.startedAtMs?.takeIf { it <= state.now() }, runner.finishedAtMs, runner.lastPositionAtMs, runner.distanceKm)
        return Race(session.startedAtMs, session.finishedAtMs, session.positions.lastOrNull()?.timestampMs, session.distanceMeters / 1_000)
    }

    /** The runner's own visibility choice once verified (with a session here), else the registry's. */
    private fun Runner.visible(): Boolean {
        val session = session() ?: return public
        return runners.progressVisible(session.accountRef, eventId)
    }

    private fun raceStatus(race: Race): String = when {
        race.startedAtMs == null -> "PRE_START"
        race.finishedAtMs != null -> "FINISHED"
        else -> "RACING"
    }

    private fun progress(runner: Runner): Map<String, Any?> {
        val race = race(runner)
        val now = state.now()
        val status = raceStatus(race)
        val age = race.lastPositionAtMs?.let { now - it }
        val tracking = when {
            status == "PRE_START" -> "PENDING"
            status == "FINISHED" -> "FINISHED"
            age == null -> "PENDING"
            age <= FreshMs -> "CURRENT"
            else -> "STALE"
        }
        val freshness = when (tracking) {
            "CURRENT" -> "FRESH"
            "STALE" -> "STALE"
            "PENDING" -> "PENDING"
            else -> if (age != null && age <= FreshMs) "FRESH" else "STALE"
        }
        val bucket = when {
            age == null -> "UNKNOWN"
            age < 60_000 -> "UNDER_1_MIN"
            age < 5 * 60_000 -> "1_TO_5_MIN"
            age < 15 * 60_000 -> "5_TO_15_MIN"
            else -> "OVER_15_MIN"
        }
        // Checkpoints after the start, with their distance along the event's course.
        val course = (events.event(runner.eventId)!!.list("courses")).map { it as Map<*, *> }
            .firstOrNull { it["course_id"] == runner.courseId }?.get("technical_baseline") as Map<*, *>?
        val lengthKm = (course?.get("measured_distance_km") as Number?)?.toDouble()
        val checkpoints = (course?.get("checkpoints") as List<*>?).orEmpty().map { it as Map<*, *> }
            .filter { (it["cumulative_km"] as Number).toDouble() > 0 }
        val distance = if (status == "FINISHED") lengthKm ?: race.distanceKm else race.distanceKm
        val percent = if (lengthKm == null || status == "PRE_START") 0 else ((distance / lengthKm * 100).toInt().coerceIn(0, 100) / 5) * 5
        val passed = checkpoints.lastOrNull { (it["cumulative_km"] as Number).toDouble() <= distance }
        val next = checkpoints.firstOrNull { (it["cumulative_km"] as Number).toDouble() > distance }
        val result = linkedMapOf<String, Any?>(
            "schema_version" to 1,
            "event_id" to runner.eventId,
            "public_ref" to runner.publicRef,
            "course_id" to runner.courseId,
            "race_status" to status,
            "progress_percent" to percent,
            "freshness" to freshness,
            "data_age_bucket" to bucket,
            "last_checkpoint" to passed?.let { mapOf("checkpoint_id" to it["checkpoint_id"], "label" to it["label"]) },
            "next_eta_window" to next?.takeIf { freshness == "FRESH" && status == "RACING" && distance > 0 }?.let { eta(it, race, distance) },
            "tracking_state" to tracking,
        )
        race.startedAtMs?.let { result["started_at_ms"] = it }
        race.finishedAtMs?.let { result["finished_at_ms"] = it }
        return result
    }

    /** The next checkpoint at the pace so far, within a window of a tenth of the time left (5 to 240 minutes). */
    private fun eta(checkpoint: Map<*, *>, race: Race, distanceKm: Double): Map<String, Any?> {
        val msPerKm = (race.lastPositionAtMs!! - race.startedAtMs!!) / distanceKm
        val arrival = race.lastPositionAtMs + (((checkpoint["cumulative_km"] as Number).toDouble() - distanceKm) * msPerKm).toLong()
        val precision = (((arrival - state.now()) / 600_000 / 5 * 5).toInt()).coerceIn(5, 240)
        val half = precision * 30_000L
        return mapOf(
            "checkpoint_id" to checkpoint["checkpoint_id"],
            "label" to checkpoint["label"],
            "earliest_at" to Instant.ofEpochMilli(arrival - half).toString(),
            "latest_at" to Instant.ofEpochMilli(arrival + half).toString(),
            "precision_minutes" to precision,
        )
    }

    private fun availability(eventId: String): Map<String, Any?> {
        val window = windows[eventId] ?: throw HttpError(404, "not_found")
        val now = state.now()
        val reason = when {
            registry.none { it.eventId == eventId && it.visible() } -> "ROSTER_NOT_READY"
            window.startsAtMs == null || window.endsAtMs == null || now >= window.endsAtMs -> "CLOSED"
            now < window.startsAtMs -> "SCHEDULED"
            window.suspended -> "SUSPENDED"
            else -> "OPEN"
        }
        return mapOf(
            "schema_version" to 1,
            "event_id" to eventId,
            "reason" to reason,
            "allows_text_cheer" to (reason == "OPEN"),
            "starts_at_ms" to window.startsAtMs,
            "ends_at_ms" to window.endsAtMs,
            "time_zone" to window.timeZone,
            "server_now_ms" to now,
        )
    }

    private fun createCheer(request: Request, account: Accounts.Account, eventId: String): Map<String, Any?> {
        val body = request.json()
        if (body.keys != setOf("public_ref", "client_request_id", "message", "trigger_kind", "checkpoint_id") ||
            body["trigger_kind"] != "IMMEDIATE" || body["checkpoint_id"] != null
        ) invalidInput()
        val requestId = body.text("client_request_id")
        val message = body.text("message")
        val ref = body.text("public_ref")
        if (!RequestId.matches(requestId) || message != message.trim() || message.length !in 1..280 ||
            message.any { it.isISOControl() }
        ) invalidInput()
        // The same request id again is the same cheer, so a retried send creates nothing new.
        sent.firstOrNull { it.accountRef == account.ref && it.clientRequestId == requestId }?.let { earlier ->
            if (earlier.eventId != eventId || earlier.runner.publicRef != ref || earlier.message != message) invalidInput()
            return receipt(earlier.also(::release))
        }
        if (availability(eventId)["reason"] != "OPEN") throw HttpError(403, "window_closed")
        if (ref !in follows[key(account, eventId)].orEmpty()) throw HttpError(403, "forbidden")
        val runner = registry.first { it.eventId == eventId && it.publicRef == ref }
        val now = state.now()
        val cheer = SentCheer("rvcheer_" + state.hex(16), account.ref, requestId, eventId, runner, message, now, "WAITING", now)
        sent += cheer.also(::release)
        return receipt(cheer)
    }

    /** A waiting cheer is released once its runner races, and held for after the race once finished. */
    private fun release(cheer: SentCheer) {
        if (cheer.state != "WAITING") return
        val status = raceStatus(race(cheer.runner))
        if (status == "PRE_START") return
        cheer.state = if (status == "RACING") "RELEASED" else "POST_RACE"
        cheer.updatedAtMs = state.now()
    }

    private fun receipt(cheer: SentCheer): Map<String, Any?> = mapOf(
        "schema_version" to 1,
        "cheer_ref" to cheer.cheerRef,
        "event_id" to cheer.eventId,
        "public_ref" to cheer.runner.publicRef,
        "state" to cheer.state,
        "trigger_kind" to "IMMEDIATE",
        "checkpoint_id" to null,
        "created_at" to Instant.ofEpochMilli(cheer.createdAtMs).toString(),
        "updated_at" to Instant.ofEpochMilli(cheer.updatedAtMs).toString(),
    )

    private companion object {
        const val MaximumFollows = 10
        const val ResultLimit = 5
        const val FreshMs = 5 * 60_000L
        val RequestId = Regex("rvcid_[A-Za-z0-9_-]{14,90}")
    }
}
