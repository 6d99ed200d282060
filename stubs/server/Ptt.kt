// Stand-in for the app's backend (see stubs/README.md): the staff radio's push-to-talk control at
// https://ptt.example. The operations context of each event and member comes from the seed's "ptt"
// section; sessions are opened (a new one replaces the device's earlier session for the event),
// expire and are closed; each channel's floor has at most one holder, whose lease runs out on the
// stand-in's clock. A session carries its channel's media room URL and a LiveKit access token (a
// JWT naming the member and granting publishing as the channel allows), which the LiveKit stand-in
// (stubs/livekit) joins. Errors are {"code": "<CODE>"}, as the app's control client reads.
package stubs.server

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The push-to-talk control's host; not among the account ApiHosts. */
val PttHosts = setOf("ptt.example")

class Ptt(private val state: State, private val router: Router, private val accounts: Accounts) {
    private class Member(val email: String, val role: String, val claimedAtMs: Long, val channels: Map<String, Boolean>)

    private class Event(val channels: List<String>, val members: List<Member>)

    private class Session(
        val ref: String,
        val token: String,
        val accountRef: String,
        val deviceRef: String,
        val eventId: String,
        val channelRef: String,
        val canSpeak: Boolean,
        val expiresAtMs: Long,
        val maxExpiresAtMs: Long,
        var closed: Boolean = false,
    )

    private class Floor(val sessionRef: String, val requestRef: String, val generation: Long, val leaseExpiresAtMs: Long)

    private val events = HashMap<String, Event>()
    private val sessions = LinkedHashMap<String, Session>()
    private val floors = HashMap<String, Floor>()
    private val generations = HashMap<String, Long>()
    private var sessionTtlMs = 0L
    private var sessionMaxMs = 0L
    private var floorLeaseMs = 0L
    private val liveKitKey = SecretKeySpec(ByteArray(32).also(state.random::nextBytes), "HmacSHA256")

    init {
        state.onReset(::load)
        route("GET", "/v1/ptt/events/{eventId}/operations-context/v1") { operationsContext(it) }
        route("POST", "/v1/ptt/sessions") { open(it) }
        route("POST", "/v1/ptt/events/{eventId}/sessions/{sessionRef}/close") { close(it) }
        route("POST", "/v1/ptt/floor/request") { requestFloor(it) }
        route("POST", "/v1/ptt/floor/release") { releaseFloor(it) }
        route("GET", "/v1/ptt/floor") { request ->
            val session = session(request)
            val floor = floor(session)
            json(200, mapOf("state" to when {
                floor == null -> "IDLE"
                floor.sessionRef == session.ref -> "GRANTED"
                else -> "BUSY"
            }))
        }
        router.add(null, "GET", "/__stub/ptt/sessions") { request ->
            val account = accounts.byEmail(request.query["email"] ?: invalidInput()) ?: throw HttpError(404, "not_found")
            json(200, mapOf("sessions" to sessions.values.filter { it.accountRef == account.ref }.map {
                mapOf(
                    "session_ref" to it.ref,
                    "event_id" to it.eventId,
                    "channel_ref" to it.channelRef,
                    "state" to if (it.closed) "CLOSED" else if (live(it)) "ACTIVE" else "EXPIRED",
                    "holds_floor" to (floor(it)?.sessionRef == it.ref),
                )
            }))
        }
    }

    private fun route(method: String, pattern: String, handler: (Request) -> Response) {
        router.add(PttHosts, method, pattern) { request ->
            try {
                handler(request)
            } catch (error: HttpError) {
                json(error.status, mapOf("code" to error.code.uppercase()))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        events.clear(); sessions.clear(); floors.clear(); generations.clear()
        val area = seed["ptt"] as Map<String, Any?>
        sessionTtlMs = area.long("session_ttl_ms")
        sessionMaxMs = area.long("session_max_ms")
        floorLeaseMs = area.long("floor_lease_ms")
        (area["events"] as List<Map<String, Any?>>).forEach { event ->
            events[event.text("event_id")] = Event(
                channels = event.list("channels").map { it as String },
                members = (event["members"] as List<Map<String, Any?>>).map { member ->
                    Member(
                        email = member.text("email"),
                        role = member.text("role"),
                        claimedAtMs = member.long("claimed_at_ms"),
                        channels = (member["channels"] as List<Map<String, Any?>>).associate { it.text("channel_ref") to it.flag("can_speak") },
                    )
                },
            )
        }
    }

    /** The member's channels: STAFF only (a volunteer has none), and only channels the event has. */
    private fun channels(event: Event, member: Member?): Map<String, Boolean> =
        if (member?.role != "STAFF") emptyMap() else member.channels.filterKeys { it in event.channels }

    private fun operationsContext(request: Request): Response {
        val account = accounts.account(request)
        val deviceRef = request.header("X-RaceVibe-Device-Ref")?.takeIf(OpaqueRef::matches) ?: invalidInput()
        val eventId = request.params.getValue("eventId")
        val event = events[eventId] ?: throw HttpError(404, "not_deployed")
        val member = event.members.firstOrNull { it.email == account.email }
        val channels = channels(event, member)
        val active = sessions.values.lastOrNull {
            live(it) && it.accountRef == account.ref && it.eventId == eventId && it.deviceRef == deviceRef && it.channelRef in channels
        }
        val context = linkedMapOf<String, Any?>(
            "schema_version" to 1,
            "event" to mapOf("event_id" to eventId, "scope" to "EVENT"),
            "assignment" to member?.let {
                mapOf(
                    "assignment_ref" to "rvpttasn_" + sha256Hex("$eventId\u0000${account.ref}".toByteArray(Charsets.UTF_8)),
                    "role" to it.role,
                    "claimed_at_ms" to it.claimedAtMs,
                )
            },
            "capabilities" to mapOf(
                "ptt_listen" to channels.isNotEmpty(),
                "ptt_speak" to channels.containsValue(true),
                "ptt_close_own_session" to (active != null),
            ),
            "ptt" to mapOf(
                "allowed_channels" to channels.map { (ref, speak) -> mapOf("channel_ref" to ref, "can_listen" to true, "can_speak" to speak) },
                "active_session" to active?.let {
                    mapOf(
                        "session_ref" to it.ref,
                        "channel_ref" to it.channelRef,
                        "state" to "ACTIVE",
                        "can_close" to true,
                        "expires_at_ms" to it.expiresAtMs,
                        "session_max_expires_at_ms" to it.maxExpiresAtMs,
                    )
                },
            ),
        )
        context["revision"] = "ctx_" + sha256Hex(Json.write(context).toByteArray(Charsets.UTF_8))
        return json(200, context)
    }

    private fun open(request: Request): Response {
        if (request.header("Authorization") == null) throw HttpError(401, "BEARER_REQUIRED")
        val account = try {
            accounts.account(request)
        } catch (_: HttpError) {
            throw HttpError(401, "ACCOUNT_AUTH_REJECTED")
        }
        val body = request.json()
        val channelRef = body.text("channel_ref")
        val deviceRef = body.text("device_ref").takeIf(OpaqueRef::matches) ?: invalidInput()
        val eventId = body.text("event_id")
        val label = body["speaker_label"]
        if (body.keys - setOf("channel_ref", "device_ref", "event_id", "speaker_label") != emptySet<String>() ||
            (label != null && (label !is String || label.length !in 2..16))
        ) invalidInput()
        val event = events[eventId] ?: throw HttpError(404, "NOT_DEPLOYED")
        val canSpeak = channels(event, event.members.firstOrNull { it.email == account.email })[channelRef]
            ?: throw HttpError(403, "CHANNEL_NOT_ALLOWED")
        // The device's earlier session for this event ends here, with any floor it held.
        sessions.values.filter { it.accountRef == account.ref && it.deviceRef == deviceRef && it.eventId == eventId }
            .forEach(::end)
        val now = state.now()
        val session = Session(
            ref = "ptts_" + state.hex(12),
            token = state.token(""),
            accountRef = account.ref,
            deviceRef = deviceRef,
            eventId = eventId,
            channelRef = channelRef,
            canSpeak = canSpeak,
            expiresAtMs = now + minOf(sessionTtlMs, sessionMaxMs),
            maxExpiresAtMs = now + sessionMaxMs,
        )
        sessions[session.ref] = session
        return json(201, linkedMapOf(
            "session_ref" to session.ref,
            "session_token" to session.token,
            "channel_ref" to channelRef,
            "livekit_url" to "wss://ptt.example/rtc/$eventId/$channelRef",
            "livekit_token" to liveKitToken(account.ref, label as String? ?: account.displayName, channelRef, canSpeak),
            "floor_lease_ms" to floorLeaseMs,
            "can_speak" to canSpeak,
            "auth_path" to "account",
            "auth_degraded" to false,
            "expires_at_ms" to session.expiresAtMs,
            "session_max_expires_at_ms" to session.maxExpiresAtMs,
        ))
    }

    private fun close(request: Request): Response {
        val account = accounts.account(request)
        val session = sessions[request.params.getValue("sessionRef")]?.takeIf {
            it.accountRef == account.ref && it.eventId == request.params["eventId"] &&
                it.deviceRef == request.header("X-RaceVibe-Device-Ref")
        } ?: throw HttpError(404, "SESSION_NOT_FOUND")
        val wasActive = live(session)
        end(session)
        return json(200, linkedMapOf(
            "state" to "CLOSED",
            "session_ref" to session.ref,
            "session_was_active" to wasActive,
            "media_listen_cut" to wasActive,
        ))
    }

    private fun requestFloor(request: Request): Response {
        val session = session(request)
        val requestRef = request.json().text("request_ref").takeIf(RequestRef::matches) ?: invalidInput()
        if (!session.canSpeak) throw HttpError(403, "SPEAK_NOT_ALLOWED")
        val held = floor(session)
        if (held != null && held.sessionRef != session.ref) return json(200, mapOf("state" to "DENIED"))
        // A repeated request keeps its grant; a fresh one (a new press or a lease renewal) is a new
        // generation with a new lease.
        val floor = held?.takeIf { it.requestRef == requestRef } ?: run {
            val key = channelKey(session)
            val generation = (generations[key] ?: 0L) + 1
            generations[key] = generation
            Floor(session.ref, requestRef, generation, state.now() + floorLeaseMs).also { floors[key] = it }
        }
        return json(200, mapOf("state" to "GRANTED", "generation" to floor.generation, "lease_expires_at_ms" to floor.leaseExpiresAtMs))
    }

    private fun releaseFloor(request: Request): Response {
        val session = session(request)
        val body = request.json()
        val floor = floor(session)
        val released = floor != null && floor.sessionRef == session.ref && floor.generation == body.long("generation")
        if (released) floors.remove(channelKey(session))
        return json(200, mapOf("released" to released))
    }

    /** The live session of the bearer token; 401 when it is closed, replaced or expired. */
    private fun session(request: Request): Session {
        val token = request.header("Authorization")?.removePrefix("Bearer ") ?: throw HttpError(401, "BEARER_REQUIRED")
        return sessions.values.firstOrNull { it.token == token }?.takeIf(::live) ?: throw HttpError(401, "SESSION_EXPIRED")
    }

    /** The channel's holder while its lease runs and its session lives. */
    private fun floor(session: Session): Floor? =
        floors[channelKey(session)]?.takeIf { it.leaseExpiresAtMs > state.now() && sessions[it.sessionRef]?.let(::live) == true }

    private fun end(session: Session) {
        if (floor(session)?.sessionRef == session.ref) floors.remove(channelKey(session))
        session.closed = true
    }

    /** A LiveKit access token: a JWT (HS256, this process's key) whose claims are the participant and its grants. */
    private fun liveKitToken(identity: String, name: String, room: String, canPublish: Boolean): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val part = { claims: Map<String, Any?> -> encoder.encodeToString(Json.write(claims).toByteArray(Charsets.UTF_8)) }
        val video = mapOf("room" to room, "roomJoin" to true, "canPublish" to canPublish, "canSubscribe" to true)
        // Unlike a token that a LiveKit server accepts, whose iss claim names the API key whose
        // secret the server verifies the signature with, these claims carry no iss and no exp, and
        // the signing key is random bytes drawn from state.random when this Ptt is constructed.
        val signingInput = part(mapOf("alg" to "HS256", "typ" to "JWT")) + "." + part(mapOf("sub" to identity, "name" to name, "video" to video))
        return signingInput + "." + encoder.encodeToString(Mac.getInstance("HmacSHA256").apply { init(liveKitKey) }.doFinal(signingInput.toByteArray()))
    }

    private fun live(session: Session) = !session.closed && session.expiresAtMs > state.now()

    private fun channelKey(session: Session) = session.eventId + "/" + session.channelRef

    private companion object {
        val OpaqueRef = Regex("^[A-Za-z][A-Za-z0-9_-]{7,127}$")
        val RequestRef = Regex("^request_[0-9a-f]{32}$")
    }
}
