// Stand-in for the app's backend (see stubs/README.md): live tracking. Runners (and staff on duty,
// course "STAFF") start and finish tracking sessions; location batches are accepted idempotently
// by batch id, their positions recorded in sequence and the distance summed from them; heartbeats
// are recorded per request id. The sessions live in State.tracking, where the supporter follow
// snapshots and the staff race progress read them. POST /__stub/tracking/end ends a session as if
// elsewhere; POST /__stub/offline makes every API call fail to connect.
package stubs.server

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One recorded position of a tracking session. */
class TrackedPosition(val sequence: Long, val timestampMs: Long, val latitude: Double, val longitude: Double, val accuracyMeters: Double)

/** One tracking session, as the tracking endpoints keep it. */
class TrackingSession(
    val sessionRef: String,
    val accountRef: String,
    val eventId: String,
    val courseId: String,
    val startedAtMs: Long,
    val startRequestId: String,
) {
    /** In sequence order, without gaps: positions[i].sequence == i + 1. */
    val positions = ArrayList<TrackedPosition>()
    var distanceMeters = 0.0
    var finishedAtMs: Long? = null
    var finishRequestId: String? = null
    var expectedFinalSequence: Long? = null

    /** The last batch or heartbeat the stand-in received, on its clock. */
    var lastSeenAtMs = startedAtMs
    val batches = HashMap<String, Response>()
    val heartbeats = HashMap<String, Map<String, Any?>>()

    val acceptedThroughSequence: Long get() = positions.size.toLong()

    /** ACTIVE or FINISHED. */
    val status: String get() = if (finishedAtMs == null) "ACTIVE" else "FINISHED"
}

/** Every tracking session, in start order; read by other areas, written by [Tracking]. */
class TrackingSessions {
    val sessions = LinkedHashMap<String, TrackingSession>()

    /** The account's latest session on this event (any course), or null. */
    fun latest(accountRef: String, eventId: String): TrackingSession? =
        sessions.values.lastOrNull { it.accountRef == accountRef && it.eventId == eventId }

    fun active(accountRef: String, eventId: String): TrackingSession? =
        latest(accountRef, eventId)?.takeIf { it.finishedAtMs == null }
}

class Tracking(
    private val state: State,
    router: Router,
    private val accounts: Accounts,
    private val events: Events,
    private val runners: Runners,
) {
    /**
     * Whether the account may go on duty (course "STAFF") at the event; the staff area sets it from
     * its roles. A runner course needs the account's verified entry on that course (Runners).
     */
    var admitsDuty: (account: Accounts.Account, eventId: String) -> Boolean = { _, _ -> true }

    /**
     * The delivery_manifest answered with an upload or heartbeat, given the request (for its drop
     * key), the session and the request's delivery_ack (null or the receipts envelope). The cheer
     * inbox area sets it.
     */
    lateinit var delivery: (request: Request, session: TrackingSession, ack: Map<String, Any?>?) -> Map<String, Any?>

    private val sessions get() = state.tracking.sessions

    init {
        state.onReset { sessions.clear(); state.offline = false }
        router.add(ApiHosts, "POST", "/v1/tracking/events/{event}/courses/{course}/sessions") { start(it) }
        router.add(ApiHosts, "POST", "/v1/tracking/events/{event}/courses/{course}/sessions/{session}/finish") { finish(it) }
        router.add(ApiHosts, "POST", "/v1/tracking/location-batches") { upload(it) }
        router.add(ApiHosts, "POST", "/v1/tracking/events/{event}/sessions/{session}/heartbeats") { heartbeat(it) }
        router.add(null, "POST", "/__stub/tracking/end") { request ->
            val session = sessions[request.json().text("session_ref")] ?: throw HttpError(404, "not_found")
            if (session.finishedAtMs == null) session.finishedAtMs = state.now()
            noContent()
        }
        router.add(null, "GET", "/__stub/tracking/sessions") { request ->
            val email = request.query["email"] ?: invalidInput()
            val ref = accounts.byEmail(email)?.ref ?: throw HttpError(404, "not_found")
            json(200, mapOf("sessions" to sessions.values.filter { it.accountRef == ref }.map(::describe)))
        }
        router.add(null, "POST", "/__stub/offline") { request ->
            state.offline = request.json().flag("offline")
            noContent()
        }
    }

    private fun start(request: Request): Response {
        val account = accounts.account(request)
        val eventId = request.params.getValue("event")
        val courseId = request.params.getValue("course")
        val body = request.json()
        val requestId = body["client_request_id"] as? String
        if (body.keys != setOf("schema_version", "client_request_id") || body["schema_version"] != 1L ||
            requestId == null || !RequestId.matches(requestId)
        ) invalidInput()
        val event = events.event(eventId) ?: throw HttpError(404, "not_found")
        val onDuty = courseId == DutyCourse
        if (!onDuty && event.list("courses").none { (it as? Map<*, *>)?.get("course_id") == courseId }) {
            throw HttpError(404, "not_found")
        }
        val admitted = if (onDuty) admitsDuty(account, eventId) else runners.verifiedRunner(account.ref, eventId)?.courseId == courseId
        if (!admitted) {
            throw HttpError(403, if (onDuty) "staff_authorization_required" else "verification_required")
        }
        val replayed = sessions.values.firstOrNull { it.accountRef == account.ref && it.startRequestId == requestId }
        val active = state.tracking.active(account.ref, eventId)
        if (replayed != null && replayed !== active) throw HttpError(409, "idempotency_conflict")
        if (active != null && active.courseId != courseId) throw HttpError(409, "duty_session_conflict")
        val session = active ?: TrackingSession("rvtrack_" + state.hex(32), account.ref, eventId, courseId, state.now(), requestId)
            .also { sessions[it.sessionRef] = it }
        val receipt = linkedMapOf<String, Any?>(
            "schema_version" to 1,
            "outcome" to if (active == null || replayed === active) "STARTED" else "RESUMED",
            "session_ref" to session.sessionRef,
            "event_id" to eventId,
        )
        if (!onDuty) receipt["course_id"] = courseId
        receipt["state"] = "ACTIVE"
        receipt["started_at_ms"] = session.startedAtMs
        receipt["next_sample_after_ms"] = SampleAfterMs
        receipt["next_upload_after_ms"] = UploadAfterMs
        if (!onDuty && active != null) receipt["accepted_through_sequence"] = session.acceptedThroughSequence
        return json(if (active == null) 201 else 200, receipt)
    }

    private fun finish(request: Request): Response {
        val account = accounts.account(request)
        val session = owned(account, request.params.getValue("session"))
        if (session.eventId != request.params["event"] || session.courseId != request.params["course"]) throw HttpError(404, "not_found")
        val body = request.json()
        val requestId = body["client_request_id"] as? String
        val expected = body["expected_final_sequence"] as? Long
        if (body.keys != setOf("schema_version", "client_request_id", "expected_final_sequence") ||
            body["schema_version"] != 1L || requestId == null || !RequestId.matches(requestId) || expected == null || expected < 0
        ) invalidInput()
        val replay = session.finishedAtMs != null
        if (replay && (session.finishRequestId != requestId || session.expectedFinalSequence != expected)) {
            throw HttpError(409, "idempotency_conflict")
        }
        if (!replay) {
            if (session.acceptedThroughSequence < expected) {
                return json(409, mapOf("error_code" to "final_drain_incomplete", "accepted_through_sequence" to session.acceptedThroughSequence))
            }
            if (session.acceptedThroughSequence > expected) throw HttpError(409, "idempotency_conflict")
            session.finishedAtMs = maxOf(state.now(), session.startedAtMs)
            session.finishRequestId = requestId
            session.expectedFinalSequence = expected
        }
        return json(
            200,
            linkedMapOf(
                "schema_version" to 1,
                "outcome" to if (replay) "REPLAY" else "FINISHED",
                "session_ref" to session.sessionRef,
                "event_id" to session.eventId,
                "course_id" to session.courseId,
                "state" to "FINISHED",
                "started_at_ms" to session.startedAtMs,
                "finished_at_ms" to session.finishedAtMs,
                "expected_final_sequence" to expected,
                "accepted_through_sequence" to expected,
            ),
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun upload(request: Request): Response {
        val account = accounts.account(request)
        val body = request.json()
        val batch = body["workout_batch"] as? Map<String, Any?> ?: invalidInput()
        val ack = body["delivery_ack"]
        if (body.keys != setOf("schema_version", "tracking_session_ref", "workout_batch", "delivery_ack") ||
            body["schema_version"] != 2L || batch["schema_version"] != 2L || (ack != null && ack !is Map<*, *>) ||
            batch.keys != BatchKeys || batch["dev_session_id"] != body["tracking_session_ref"] || batch["dev_device_platform"] != "ANDROID"
        ) invalidInput()
        val session = owned(account, body.text("tracking_session_ref"))
        val batchId = batch.text("dev_batch_id")
        if (!BatchId.matches(batchId)) invalidInput()
        // A batch already taken gets the same answer again, even after the session ended.
        session.batches[batchId]?.let { return it }
        if (session.finishedAtMs != null) throw HttpError(409, "tracking_session_not_active")
        val samples = batch.list("samples").map { item ->
            val sample = item as? Map<String, Any?> ?: invalidInput()
            if (sample.keys != SampleKeys) invalidInput()
            val position = TrackedPosition(
                sample.long("sequence"),
                sample.long("timestamp_ms"),
                (sample["latitude"] as? Number)?.toDouble()?.takeIf { it in -90.0..90.0 } ?: invalidInput(),
                (sample["longitude"] as? Number)?.toDouble()?.takeIf { it in -180.0..180.0 } ?: invalidInput(),
                (sample["horizontalAccuracy"] as? Number)?.toDouble()?.takeIf { it in 0.0..1000.0 } ?: invalidInput(),
            )
            if (position.timestampMs < session.startedAtMs || sample["quality"] !in setOf("GOOD", "MEDIUM", "LOW")) invalidInput()
            position
        }
        if (samples.size !in 1..500 || samples.zipWithNext().any { (a, b) -> b.sequence != a.sequence + 1 }) invalidInput()
        // Positions already recorded (a resend after a lost answer) are skipped; a gap is refused.
        if (samples.first().sequence > session.acceptedThroughSequence + 1) throw HttpError(409, "sequence_gap")
        val receivedAtMs = state.now()
        samples.filter { it.sequence > session.acceptedThroughSequence }.forEach { position ->
            session.positions.lastOrNull()?.let { session.distanceMeters += meters(it, position) }
            session.positions += position
        }
        session.lastSeenAtMs = receivedAtMs
        val response = json(
            200,
            linkedMapOf(
                "schema_version" to 2,
                "workout_receipt" to linkedMapOf(
                    "schema_version" to 1,
                    "outcome" to "DURABLY_ACCEPTED_RETRY_SAFE",
                    "accepted_point_count" to samples.size,
                    "accepted_through_sequence" to samples.last().sequence,
                    "server_received_at_ms" to receivedAtMs,
                    "server_committed_at_ms" to state.now(),
                    "next_recommended_upload_ms" to UploadAfterMs,
                ),
                "delivery_manifest" to delivery(request, session, ack as Map<String, Any?>?),
            ),
        )
        session.batches[batchId] = response
        return response
    }

    @Suppress("UNCHECKED_CAST")
    private fun heartbeat(request: Request): Response {
        val account = accounts.account(request)
        val session = owned(account, request.params.getValue("session"))
        if (session.eventId != request.params["event"]) throw HttpError(404, "not_found")
        val body = request.json()
        val requestId = body["client_request_id"] as? String
        val available = body["location_available"] as? Boolean
        val reason = body["location_absence_reason"]
        val pending = body["pending_sample_count"] as? Long
        val ack = body["delivery_ack"]
        if (body.keys != HeartbeatKeys || body["schema_version"] != 1L || requestId == null || !RequestId.matches(requestId) ||
            (body["observed_at_ms"] as? Long ?: 0) <= 0 || available == null || pending == null || pending !in 0..100_000 ||
            available == (reason != null) || (reason != null && reason !in AbsenceReasons) || (ack != null && ack !is Map<*, *>)
        ) invalidInput()
        if (session.finishedAtMs != null) throw HttpError(409, "tracking_session_not_active")
        val replay = session.heartbeats[requestId]
        val receipt = replay?.plus("outcome" to "REPLAY") ?: linkedMapOf(
            "schema_version" to 1,
            "outcome" to "RECORDED",
            "session_ref" to session.sessionRef,
            "state" to "ACTIVE",
            "accepted_through_sequence" to session.acceptedThroughSequence,
            "server_received_at_ms" to state.now(),
            "next_heartbeat_after_ms" to UploadAfterMs,
        ).also {
            session.heartbeats[requestId] = it
            session.lastSeenAtMs = state.now()
        }
        return json(
            200,
            linkedMapOf(
                "schema_version" to 1,
                "heartbeat_receipt" to receipt,
                "delivery_manifest" to delivery(request, session, ack as Map<String, Any?>?),
            ),
        )
    }

    /** The caller's own session; another account's or an unknown one is 404. */
    private fun owned(account: Accounts.Account, sessionRef: String): TrackingSession =
        sessions[sessionRef]?.takeIf { it.accountRef == account.ref } ?: throw HttpError(404, "not_found")

    private fun describe(session: TrackingSession): Map<String, Any?> = linkedMapOf(
        "session_ref" to session.sessionRef,
        "event_id" to session.eventId,
        "course_id" to session.courseId,
        "status" to session.status,
        "started_at_ms" to session.startedAtMs,
        "finished_at_ms" to session.finishedAtMs,
        "accepted_through_sequence" to session.acceptedThroughSequence,
        "distance_meters" to session.distanceMeters,
        "batch_count" to session.batches.size,
        "heartbeat_count" to session.heartbeats.size,
    )

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    private fun meters(a: TrackedPosition, b: TrackedPosition): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
        return 2 * EarthRadiusMeters * asin(sqrt(h.coerceAtMost(1.0)))
    }

    private companion object {
        const val DutyCourse = "STAFF"
        const val SampleAfterMs = 30_000L
        const val UploadAfterMs = 60_000L
        const val EarthRadiusMeters = 6_371_008.8
        val RequestId = Regex("[A-Za-z0-9_-]{16,96}")
        val BatchId = Regex("[A-Za-z0-9_-]{16,128}")
        val BatchKeys = setOf(
            "schema_version", "dev_session_id", "dev_device_id", "dev_device_platform", "dev_batch_id",
            "created_at_ms", "client_sent_at_ms", "battery", "samples",
        )
        val SampleKeys = setOf("sequence", "timestamp_ms", "latitude", "longitude", "horizontalAccuracy", "quality")
        val HeartbeatKeys = setOf(
            "schema_version", "client_request_id", "observed_at_ms", "location_available",
            "location_absence_reason", "pending_sample_count", "delivery_ack",
        )
        val AbsenceReasons = setOf("PERMISSION_DENIED", "SERVICES_DISABLED", "NO_FIX", "ACCURACY_REJECTED", "PAUSED_BY_OS", "UNKNOWN")
    }
}
