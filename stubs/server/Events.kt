// Stand-in for the app's backend (see stubs/README.md): events. The public catalog and event
// details list the seed's listed events; an account's events are those it was granted, by the seed,
// by redeeming an invitation code (each code grants its event to the account that redeems it), or
// as the event's verified runner or staff role holder (Runners, Staff).
// Summaries, courses, checkpoint passages and cut-offs are built from the seed's "events" section;
// the supporter window's state follows the stand-in's clock.
package stubs.server

class Events(private val state: State, router: Router, private val accounts: Accounts) {
    private val events = LinkedHashMap<String, Map<String, Any?>>()
    private val invitations = HashMap<String, String>()

    /** Account ref to the ids of the events it may open, in the order granted. */
    private val access = HashMap<String, LinkedHashSet<String>>()

    init {
        state.onReset(::load)
        router.add(ApiHosts, "GET", "/v1/public/events") {
            json(200, mapOf("events" to events.values.filter { it.flag("listed") }.map(::summary)))
        }
        router.add(ApiHosts, "GET", "/v1/public/events/{event}") { request ->
            val event = events[request.params["event"]]?.takeIf { it.flag("listed") } ?: throw HttpError(404, "not_found")
            json(200, mapOf("event" to summary(event), "courses" to event.list("courses").map { course(event, it) }))
        }
        router.add(ApiHosts, "GET", "/v1/account/events") { request ->
            val granted = access[accounts.account(request).ref].orEmpty()
            json(
                200,
                mapOf(
                    "schema_version" to 1,
                    "events" to granted.map { accessible(events.getValue(it)) },
                    "as_of_ms" to state.now(),
                    "truncated" to false,
                ),
            )
        }
        router.add(ApiHosts, "GET", "/v1/account/events/{event}") { request ->
            val eventId = request.params["event"]
            if (eventId !in access[accounts.account(request).ref].orEmpty()) throw HttpError(404, "not_found")
            json(200, mapOf("schema_version" to 1, "event" to accessible(events.getValue(eventId!!))))
        }
        router.add(ApiHosts, "POST", "/v1/account/event-invite-redemptions") { redeem(it) }
    }

    /** The seed entry of an event, or null. */
    fun event(eventId: String): Map<String, Any?>? = events[eventId]

    /** Grants the event to the account, as a runner verification or a staff role does. */
    fun grant(accountRef: String, eventId: String) {
        access.getOrPut(accountRef) { LinkedHashSet() } += eventId
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        events.clear(); invitations.clear(); access.clear()
        val area = seed["events"] as Map<String, Any?>
        (area["events"] as List<Map<String, Any?>>).forEach { events[it.text("event_id")] = it }
        (area["invitations"] as List<Map<String, Any?>>).forEach { invitations[it.text("code")] = it.text("event_id") }
        (area["access"] as List<Map<String, Any?>>).forEach { grant ->
            val ref = accounts.byEmail(grant.text("email"))?.ref ?: return@forEach
            access.getOrPut(ref) { LinkedHashSet() } += grant.text("event_id")
        }
    }

    private fun redeem(request: Request): Response {
        val account = accounts.account(request)
        val body = request.json()
        val code = body["invite_code"] as? String
        if (body.keys != setOf("schema_version", "invite_code") || body["schema_version"] != 1L ||
            code == null || code.length != 16 || !code.all { it in CodeAlphabet }
        ) invalidInput()
        // An unknown code answers the lowercase EventInvitationFailure name the app maps to REJECTED.
        val eventId = invitations[code] ?: throw HttpError(404, "rejected")
        access.getOrPut(account.ref) { LinkedHashSet() } += eventId
        return json(200, mapOf("schema_version" to 1, "event" to accessible(events.getValue(eventId))))
    }

    private fun accessible(event: Map<String, Any?>): Map<String, Any?> = mapOf(
        "event_summary" to summary(event),
        "entry_access_mode" to event.text("entry_access_mode"),
        "is_listed" to event.flag("listed"),
    )

    /** The event's supporter window as its summary and the supporter follows show it. */
    fun supporterWindow(event: Map<String, Any?>): Map<String, Any?> {
        val window = event.obj("supporter_window")
        val now = state.now()
        return mapOf(
            "schema_version" to 1,
            "state" to when {
                now < window.long("opens_at_ms") -> "BEFORE_OPEN"
                now < window.long("closes_at_ms") -> "OPEN"
                else -> "CLOSED"
            },
            "opens_at_ms" to window.long("opens_at_ms"),
            "closes_at_ms" to window.long("closes_at_ms"),
            "as_of_ms" to now,
        )
    }

    private fun summary(event: Map<String, Any?>): Map<String, Any?> {
        val summary = linkedMapOf<String, Any?>(
            "schema_version" to 2,
            "event_id" to event.text("event_id"),
            "name" to event.text("name"),
            "date_label" to event.text("date_label"),
            "location_label" to event.text("location_label"),
            "course_count" to event.list("courses").size + ((event["bundled_courses"] as? Long) ?: 0L),
            "status" to event.text("status"),
            "public_data_status" to event.text("public_data_status"),
            "source_label" to event.text("source_label"),
            "source_updated_at" to event.text("source_updated_at"),
            "starts_at_ms" to event.long("starts_at_ms"),
            "ends_at_ms" to event.long("ends_at_ms"),
            "supporter_window" to supporterWindow(event),
        )
        (event["official_website_url"] as? String)?.let { summary["official_website_url"] = it }
        return summary
    }

    @Suppress("UNCHECKED_CAST")
    private fun course(event: Map<String, Any?>, value: Any?): Map<String, Any?> {
        val course = value as Map<String, Any?>
        val baseline = course["technical_baseline"] as Map<String, Any?>?
        val checkpoints = baseline?.list("checkpoints").orEmpty().map { it as Map<String, Any?> }
        return mapOf(
            "schema_version" to 1,
            "event_id" to event.text("event_id"),
            "course_id" to course.text("course_id"),
            "name" to course.text("name"),
            "distance_label" to course.text("distance_label"),
            "checkpoint_count" to checkpoints.size,
            "source_label" to course.text("source_label"),
            "source_updated_at" to course.text("source_updated_at"),
            "technical_baseline" to baseline?.let {
                mapOf(
                    "baseline_kind" to "TECHNICAL_BASELINE",
                    "approval_status" to "APPROVED",
                    "package_version" to "v1",
                    "measured_distance_km" to it["measured_distance_km"],
                    "ascent_m" to it["ascent_m"],
                    "track_point_count" to it.long("track_point_count"),
                    "official_checkpoints" to checkpoints.mapIndexed { index, point -> passage(checkpoints, index, point) },
                    "official_cutoffs" to checkpoints.mapIndexed { index, point ->
                        mapOf(
                            "visit_id" to point.text("visit_id"),
                            "checkpoint_id" to point.text("checkpoint_id"),
                            "cut_off_at" to point["cut_off_at"],
                            "cut_off_day_offset" to point.long("cut_off_day_offset"),
                            "cut_off_policy" to point["cut_off_policy"],
                            "is_start" to (index == 0),
                        )
                    },
                )
            },
        )
    }

    /** One passage: its sequence, the distance from the previous one and which visit of its checkpoint it is. */
    private fun passage(all: List<Map<String, Any?>>, index: Int, point: Map<String, Any?>): Map<String, Any?> {
        val checkpointId = point.text("checkpoint_id")
        val km = (point["cumulative_km"] as Number).toDouble()
        return mapOf(
            "visit_id" to point.text("visit_id"),
            "sequence" to index,
            "checkpoint_id" to checkpointId,
            "label" to point.text("label"),
            "cumulative_km" to km,
            "segment_km" to if (index == 0) null else km - (all[index - 1]["cumulative_km"] as Number).toDouble(),
            "elevation_m" to point.long("elevation_m"),
            "visit_ordinal" to all.take(index + 1).count { it["checkpoint_id"] == checkpointId },
            "visit_total" to all.count { it["checkpoint_id"] == checkpointId },
            "is_start" to (index == 0),
            "is_finish" to (index == all.lastIndex),
        )
    }

    private companion object {
        const val CodeAlphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
