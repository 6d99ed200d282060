// Stand-in for the app's backend (see stubs/README.md): event staff. The roster of the seed's
// "staff" section lists each member's login id, role, name, phone last four and claim code; an
// account claims an entry by presenting all three and then holds that role on its event (one role
// per event). Role holders may go on duty (tracking course "STAFF"), read their event's duty
// schedule, built from the seed's blocks on the stand-in's clock in the race zone, and its race
// progress, computed from the runners' tracking sessions in the shared state.
package stubs.server

import java.time.Instant
import java.time.ZoneId

class Staff(private val state: State, router: Router, private val accounts: Accounts, private val events: Events, tracking: Tracking) {
    private class Member(
        val eventId: String,
        val loginId: String,
        val roleClass: String,
        val name: String,
        val last4: String,
        val claimCode: String,
        val canUseRadio: Boolean,
        var claimedBy: String?,
        var claimedAtMs: Long?,
    )

    private val roster = ArrayList<Member>()
    private var schedules = emptyMap<String, List<Map<String, Any?>>>()
    private var publishedAtMs = 0L

    init {
        state.onReset(::load)
        tracking.admitsDuty = { account, eventId -> role(account, eventId) != null }
        router.add(ApiHosts, "GET", "/v1/staff/events/{event}/role") { request ->
            val eventId = request.params.getValue("event")
            val member = role(accounts.account(request), eventId)
            json(
                200,
                linkedMapOf(
                    "schema_version" to 1,
                    "event_slug" to eventId,
                    "role_class" to member?.roleClass,
                    "staff_login_id" to member?.loginId,
                    "claimed_at_ms" to member?.claimedAtMs,
                    "can_use_radio" to (member?.canUseRadio == true),
                ),
            )
        }
        router.add(ApiHosts, "POST", "/v1/staff/claims") { claim(it) }
        router.add(ApiHosts, "GET", "/v1/staff/events/{event}/duty-schedule") { schedule(it) }
        router.add(ApiHosts, "GET", "/v1/staff/events/{event}/race-progress") { progress(it) }
    }

    /** The roster entry the account claimed on the event, or null. */
    private fun role(account: Accounts.Account, eventId: String): Member? =
        roster.firstOrNull { it.eventId == eventId && it.claimedBy == account.ref }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        roster.clear()
        publishedAtMs = state.now()
        val area = seed["staff"] as Map<String, Any?>
        (area["roster"] as List<Map<String, Any?>>).forEach { entry ->
            val holder = (entry["claimed_by"] as String?)?.let { accounts.byEmail(it)?.ref }
            holder?.let { events.grant(it, entry.text("event_id")) }
            roster += Member(
                entry.text("event_id"), entry.text("staff_login_id"), entry.text("role_class"), entry.text("name"),
                entry.text("phone_last4"), entry.text("claim_code"), entry.flag("can_use_radio"),
                holder, holder?.let { publishedAtMs },
            )
        }
        schedules = (area["schedules"] as List<Map<String, Any?>>).associate {
            it.text("event_id") to it.list("blocks") as List<Map<String, Any?>>
        }
    }

    private fun claim(request: Request): Response {
        val account = accounts.account(request)
        val body = request.json()
        if (body.keys != setOf("schema_version", "staff_login_id", "claim_code", "last4") || body["schema_version"] != 1L) {
            invalidInput()
        }
        val member = roster.firstOrNull { it.loginId == body.text("staff_login_id") }
            ?.takeIf { it.claimCode == body.text("claim_code") && it.last4 == body.text("last4") }
            ?: throw HttpError(403, "claim_refused")
        val already = member.claimedBy == account.ref
        // A code already used by another account, or a second role on the same event, is refused.
        if (!already && (member.claimedBy != null || role(account, member.eventId) != null)) {
            throw HttpError(409, "claim_refused")
        }
        if (!already) {
            member.claimedBy = account.ref
            member.claimedAtMs = state.now()
            events.grant(account.ref, member.eventId)
        }
        return json(
            if (already) 200 else 201,
            linkedMapOf(
                "schema_version" to 1,
                "outcome" to if (already) "ALREADY_CLAIMED" else "CLAIMED",
                "event_slug" to member.eventId,
                "role_class" to member.roleClass,
                "staff_login_id" to member.loginId,
                "claimed_at_ms" to member.claimedAtMs,
            ),
        )
    }

    /** The role holder's own event, or 403; an unknown event is 404. */
    private fun holder(request: Request): Pair<Accounts.Account, String> {
        val account = accounts.account(request)
        val eventId = request.params.getValue("event")
        if (events.event(eventId) == null) throw HttpError(404, "not_found")
        if (role(account, eventId) == null) throw HttpError(403, "not_authorized")
        return account to eventId
    }

    /** Seed times are "HH:mm" on a day counted from today in the race zone; people name roster logins. */
    private fun schedule(request: Request): Response {
        val (account, eventId) = holder(request)
        val now = state.now()
        val today = Instant.ofEpochMilli(now).atZone(RaceZone).toLocalDate()
        fun at(time: Map<*, *>): Long? = (time["at"] as String?)?.let {
            today.plusDays(time["day"] as Long? ?: 0).atTime(java.time.LocalTime.parse(it)).atZone(RaceZone).toInstant().toEpochMilli()
        }
        val blocks = schedules[eventId].orEmpty().map { block ->
            val out = LinkedHashMap<String, Any?>()
            listOf("block_ref", "group_label", "place_label", "course_label", "shift_label", "distance_label", "note", "timing_mode")
                .forEach { key -> if (block.containsKey(key)) out[key] = block[key] }
            out["times"] = block.list("times").map { item ->
                val time = item as Map<*, *>
                linkedMapOf("kind_label" to time["kind_label"], "at_ms" to at(time), "use_as" to time["use_as"])
            }
            out["people"] = block.list("people").map { item ->
                val person = item as Map<*, *>
                val member = roster.firstOrNull { it.eventId == eventId && it.loginId == person["staff"] }
                linkedMapOf(
                    "is_me" to (member != null && member.claimedBy == account.ref),
                    "person_name" to member?.name,
                    "duty_label" to person["duty_label"],
                )
            }
            out
        }
        return json(
            200,
            linkedMapOf(
                "schema_version" to 1,
                "event_slug" to eventId,
                "published_at_ms" to publishedAtMs,
                "expires_at_ms" to today.plusDays(3).atStartOfDay(RaceZone).toInstant().toEpochMilli(),
                "server_now_ms" to now,
                "blocks" to blocks,
            ),
        )
    }

    /** Each runner's latest session on the event (course "STAFF" is duty, not a runner). */
    private fun progress(request: Request): Response {
        val (_, eventId) = holder(request)
        val filter = request.query["course_id"]
        val courseIds = events.event(eventId)!!.list("courses").map { (it as Map<*, *>)["course_id"] as String }
            .filter { filter == null || it == filter }
        if (courseIds.isEmpty()) throw HttpError(404, "not_found")
        val now = state.now()
        val latest = LinkedHashMap<String, TrackingSession>()
        state.tracking.sessions.values.filter { it.eventId == eventId && it.courseId in courseIds }
            .forEach { latest[it.accountRef] = it }
        val runners = latest.values.map { session ->
            val last = session.positions.lastOrNull()
            linkedMapOf(
                "participant_ref" to "rvpub_" + sha256Hex("${session.accountRef} $eventId".toByteArray()).take(32),
                "course_id" to session.courseId,
                "race_status" to session.status,
                "location_status" to when {
                    last == null -> "NOT_RECEIVED"
                    now - last.timestampMs <= LocationStaleAfterMs -> "CURRENT"
                    else -> "STALE"
                },
                "latest_location" to last?.let {
                    linkedMapOf(
                        "sequence_number" to it.sequence,
                        "fix_at_ms" to it.timestampMs,
                        "received_at_ms" to session.lastSeenAtMs,
                        "latitude" to it.latitude,
                        "longitude" to it.longitude,
                        "horizontal_accuracy_m" to it.accuracyMeters,
                        // The tracking area keeps no per-position quality.
                        "observation_quality" to "UNKNOWN",
                    )
                },
            )
        }
        val courses = courseIds.map { id ->
            val rows = runners.filter { it["course_id"] == id }
            fun count(key: String, value: String) = rows.count { it[key] == value }
            linkedMapOf(
                "course_id" to id,
                "active_count" to count("race_status", "ACTIVE"),
                "finished_count" to count("race_status", "FINISHED"),
                "location_current_count" to count("location_status", "CURRENT"),
                "location_stale_count" to count("location_status", "STALE"),
                "location_not_received_count" to count("location_status", "NOT_RECEIVED"),
            )
        }
        return json(
            200,
            linkedMapOf(
                "schema_version" to 1,
                "event_id" to eventId,
                "course_filter" to filter,
                "source_status" to "CURRENT",
                "projection_revision" to "rvstaffprog_" + sha256Hex(Json.write(listOf(courses, runners)).toByteArray()),
                "generated_at_ms" to now,
                "location_stale_after_ms" to LocationStaleAfterMs,
                "courses" to courses,
                "runners" to runners,
            ),
        )
    }

    private companion object {
        val RaceZone: ZoneId = ZoneId.of("Asia/Seoul")
        const val LocationStaleAfterMs = 120_000L
    }
}
