// Stand-in for the app's backend (see stubs/README.md): runners before the race. The entry list
// (seed "runners") holds each entrant's bib and the last four digits of their phone per event; an
// account becomes that entry's runner by presenting both. Verified runners read their identity,
// set whether supporters see their progress, and get a drop key for the tracking calls. Each
// course with a technical baseline (seed "events") and a track (seed "runners") is published as a
// GPX built at load with the baseline's point count and length, served with its SHA-256 digest.
package stubs.server

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class Runners(private val state: State, router: Router, private val accounts: Accounts, private val events: Events) {
    class Entry(val eventId: String, val courseId: String, val bib: String, val last4: String) {
        var accountRef: String? = null
        var verifiedAtMs = 0L
    }

    private class Visibility(var visible: Boolean, var withdrawnAtMs: Long?, var promptedAtMs: Long?)

    private class DropKey(val key: String, val expiresAtMs: Long)

    private class Course(val eventId: String, val name: String, val version: String, val updatedAt: String, val gpx: ByteArray?, val points: Int, val km: Double) {
        val digest = gpx?.let(::sha256Hex)
    }

    private val eventNames = HashMap<String, String>()
    private val courses = HashMap<String, Course>()
    private val entries = ArrayList<Entry>()
    private val visibility = HashMap<String, Visibility>()
    private val consentAnswers = HashMap<String, Boolean>()
    private val dropKeys = HashMap<String, DropKey>()

    init {
        state.onReset(::load)
        val api = ApiHosts
        router.add(api, "GET", "/v1/runner/events/{event}/self") { request ->
            val entry = verified(request)
            json(200, mapOf(
                "schema_version" to 1,
                "event_id" to entry.eventId,
                "event_display_name" to eventNames.getValue(entry.eventId),
                "course_id" to entry.courseId,
                "course_label" to courses.getValue(entry.courseId).name,
                "bib" to entry.bib,
                "verified_at_ms" to entry.verifiedAtMs,
                "gear_catalog" to null,
            ))
        }
        router.add(api, "GET", "/v1/runner/events/{event}/verification") { json(200, receipt(verified(it), "ALREADY_VERIFIED")) }
        router.add(api, "POST", "/v1/runner/events/{event}/verification") { verify(it) }
        router.add(api, "GET", "/v1/account/consents/public-progress-visibility") { request ->
            json(200, mapOf(
                "schema_version" to 1,
                "public_progress_visibility_consented" to consentAnswers[accounts.account(request).ref],
            ))
        }
        router.add(api, "GET", "/v1/runner/events/{event}/public-progress-visibility") { json(200, visibilityBody(verified(it))) }
        router.add(api, "PUT", "/v1/runner/events/{event}/public-progress-visibility") { setVisibility(it) }
        router.add(api, "POST", "/v1/runner/events/{event}/drop-credential") { request ->
            val entry = verified(request)
            val slot = "${entry.accountRef} ${entry.eventId}"
            val key = dropKeys[slot]?.takeIf { it.expiresAtMs > state.now() }
                ?: DropKey("rvdrop_" + state.hex(32), state.now() + DropKeyMs).also { dropKeys[slot] = it }
            json(200, mapOf(
                "schema_version" to 1,
                "event_slug" to entry.eventId,
                "runner_drop_key" to key.key,
                "expires_at_ms" to key.expiresAtMs,
            ))
        }
        router.add(api, "GET", "/v1/runner/events/{event}/courses/{course}/gpx") { request ->
            accounts.account(request)
            val id = request.params.getValue("course")
            val course = courses[id]?.takeIf { it.eventId == request.params["event"] } ?: throw HttpError(404, "not_found")
            if (course.gpx == null) throw HttpError(404, "course_not_published")
            json(200, mapOf(
                "schema_version" to 1,
                "event_id" to course.eventId,
                "course_id" to id,
                "publication_status" to "PUBLISHED",
                "package_version" to course.version,
                "asset_url" to "https://${request.host}/v1/public/events/${course.eventId}/courses/$id/gpx/${course.version}/track.gpx",
                "media_type" to "application/gpx+xml",
                "byte_size" to course.gpx.size,
                "digest_algorithm" to "SHA-256",
                "content_digest" to course.digest,
                "track_point_count" to course.points,
                "measured_distance_km" to course.km,
                "source_updated_at" to course.updatedAt,
            ))
        }
        router.add(api, "GET", "/v1/public/events/{event}/courses/{course}/gpx/{version}/track.gpx") { request ->
            val course = courses[request.params["course"]]
                ?.takeIf { it.gpx != null && it.eventId == request.params["event"] && it.version == request.params["version"] }
                ?: throw HttpError(404, "not_found")
            val etag = "\"${course.digest}\""
            if (request.header("If-None-Match") == etag) Response(304, headers = mapOf("ETag" to etag))
            else Response(200, course.gpx, mapOf("ETag" to etag))
        }
    }

    /** The entry the account verified for the event, if any (for the tracking and cheer areas). */
    fun verifiedRunner(accountRef: String, eventId: String): Entry? =
        entries.firstOrNull { it.eventId == eventId && it.accountRef == accountRef }

    /** Whether [key] is the unexpired drop key issued to the account's runner in the event. */
    fun issuedDropKey(accountRef: String, eventId: String, key: String): Boolean =
        dropKeys["$accountRef $eventId"]?.takeIf { it.expiresAtMs > state.now() }?.key == key

    /** Whether supporters may see the runner's progress in the event. */
    fun progressVisible(accountRef: String, eventId: String): Boolean = visibility["$accountRef $eventId"]?.visible == true

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        eventNames.clear(); courses.clear(); entries.clear(); visibility.clear(); consentAnswers.clear(); dropKeys.clear()
        val area = seed["runners"] as Map<String, Any?>
        val tracks = (area["course_tracks"] as List<Map<String, Any?>>).associateBy { it.text("course_id") }
        ((seed["events"] as Map<String, Any?>)["events"] as List<Map<String, Any?>>).forEach { event ->
            val eventId = event.text("event_id")
            eventNames[eventId] = event.text("name")
            (event["courses"] as List<Map<String, Any?>>).forEach { course ->
                val id = course.text("course_id")
                val baseline = course["technical_baseline"] as Map<String, Any?>?
                val points = (baseline?.get("track_point_count") as Long?)?.toInt() ?: 0
                val km = (baseline?.get("measured_distance_km") as Number?)?.toDouble() ?: 0.0
                val gpx = tracks[id]?.takeIf { baseline != null }?.let { gpx(course.text("name"), it, points, km) }
                courses[id] = Course(eventId, course.text("name"), "v1", course.text("source_updated_at"), gpx, points, km)
            }
        }
        (area["entries"] as List<Map<String, Any?>>).forEach {
            entries += Entry(it.text("event_id"), it.text("course_id"), it.text("bib"), it.text("phone_last4"))
        }
    }

    /** An out-and-back from the track's start along its bearing: points evenly spaced over km. */
    private fun gpx(name: String, track: Map<String, Any?>, points: Int, km: Double): ByteArray {
        val lat = (track["start_lat"] as Number).toDouble()
        val lon = (track["start_lon"] as Number).toDouble()
        val bearing = Math.toRadians((track["bearing_deg"] as Number).toDouble())
        val out = StringBuilder()
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        out.append("<gpx version=\"1.1\" creator=\"RaceVibe stand-in\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        out.append("<trk><name>").append(name).append("</name><trkseg>\n")
        for (i in 0 until points) {
            val along = km * i / (points - 1)
            val away = if (along <= km / 2) along else km - along
            val pointLat = lat + away * cos(bearing) / 111.32
            val pointLon = lon + away * sin(bearing) / (111.32 * cos(Math.toRadians(lat)))
            out.append(String.format(Locale.ROOT, "<trkpt lat=\"%.6f\" lon=\"%.6f\"></trkpt>\n", pointLat, pointLon))
        }
        out.append("</trkseg></trk>\n</gpx>\n")
        return out.toString().toByteArray(Charsets.UTF_8)
    }

    /** The caller's verified entry for the path's event: 401 without a session, 403 unverified. */
    private fun verified(request: Request): Entry {
        val account = accounts.account(request)
        return verifiedRunner(account.ref, request.params.getValue("event"))
            ?: throw HttpError(403, "runner_verification_required")
    }

    private fun verify(request: Request): Response {
        val account = accounts.account(request)
        val eventId = request.params.getValue("event")
        if (eventId !in eventNames) throw HttpError(404, "not_found")
        val body = request.json()
        if (body["schema_version"] != 1L) invalidInput()
        val bib = body.text("bib")
        val last4 = body.text("last4")
        val consents = body.obj("consents")
        if (consents["version"] != ConsentVersion || consents["event_participation_service"] != true) {
            throw HttpError(400, "consent_required")
        }
        val publicProgress = consents["public_progress_visibility"]?.let { it as? Boolean ?: invalidInput() }
        val entry = entries.firstOrNull { it.eventId == eventId && it.bib == bib && it.last4 == last4 }
        val current = verifiedRunner(account.ref, eventId)
        // A wrong bib or last four, an entry another account holds, or a second entry in the same
        // event all fail alike.
        if (entry == null || (entry.accountRef != null && entry.accountRef != account.ref) || (current != null && current !== entry)) {
            throw HttpError(409, "runner_verification_failed")
        }
        val outcome = if (entry.accountRef == null) "VERIFIED" else "ALREADY_VERIFIED"
        if (entry.accountRef == null) {
            entry.accountRef = account.ref
            entry.verifiedAtMs = state.now()
            events.grant(account.ref, eventId)
        }
        val slot = "${account.ref} $eventId"
        val record = visibility.getOrPut(slot) { Visibility(false, null, null) }
        if (publicProgress != null) {
            record.visible = publicProgress
            record.withdrawnAtMs = null
            record.promptedAtMs = state.now()
            consentAnswers[account.ref] = publicProgress
        }
        return json(200, receipt(entry, outcome))
    }

    private fun setVisibility(request: Request): Response {
        val entry = verified(request)
        val body = request.json()
        val visible = body.flag("visible")
        val consents = body.obj("consents")
        if (body["schema_version"] != 1L || consents["version"] != ConsentVersion || consents["public_progress_visibility"] != visible) {
            invalidInput()
        }
        val record = visibility.getOrPut("${entry.accountRef} ${entry.eventId}") { Visibility(false, null, null) }
        // Turning off what was on is a withdrawal; declining before ever sharing is not.
        record.withdrawnAtMs = if (visible) null else if (record.visible) state.now() else record.withdrawnAtMs
        record.visible = visible
        record.promptedAtMs = record.promptedAtMs ?: state.now()
        consentAnswers[entry.accountRef!!] = visible
        return json(200, visibilityBody(entry))
    }

    private fun visibilityBody(entry: Entry): Map<String, Any?> {
        val record = visibility["${entry.accountRef} ${entry.eventId}"]
        return mapOf(
            "schema_version" to 1,
            "visible" to (record?.visible ?: false),
            // The consent follows every answer, so it is the visibility itself.
            "consented" to (record?.visible ?: false),
            "withdrawn_at_ms" to record?.withdrawnAtMs,
            "prompted_at_ms" to record?.promptedAtMs,
        )
    }

    private fun receipt(entry: Entry, outcome: String): Map<String, Any?> = mapOf(
        "schema_version" to 1,
        "outcome" to outcome,
        "event_slug" to entry.eventId,
        "event_display_name" to eventNames.getValue(entry.eventId),
        "bib" to entry.bib,
        "course_label" to courses.getValue(entry.courseId).name,
        "verified_at_ms" to entry.verifiedAtMs,
    )

    private companion object {
        const val ConsentVersion = "2026-09-05-v3"
        const val DropKeyMs = 12L * 60 * 60 * 1000
    }
}
