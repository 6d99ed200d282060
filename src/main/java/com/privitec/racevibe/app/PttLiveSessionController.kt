/*
 * Runs a push-to-talk voice session. Audio travels through a LiveKit room, and a control HTTP
 * client acquires sessions and requests, renews and releases the speaking floor; every change is
 * published as a PttLiveSnapshot through onState. connect() starts a room-event watcher, acquires
 * a session, then starts a control loop that either re-acquires a session or polls floor status,
 * spacing its ticks with a backoff. Hardware press edges arrive through onHardwareInput and run
 * beginTransmit or endTransmit under edgeMutex, which also guards adoption of renewed leases and
 * lease expiry. All of these paths share mutable fields on the controller: the current snapshot,
 * the held request ref and generation, pressHeld, terminalFault and closed. failTerminal and close
 * stop the background jobs, and close also releases the session and the room.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.os.SystemClock
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives hardware press edges as a PttFloorInputSink and reports every snapshot it builds to
 * onState, which defaults to a no-op.
 */
internal class PttLiveSessionController(
    context: Context,
    internal val configuration: PttRuntimeConfiguration,
    private val onState: (PttLiveSnapshot) -> Unit = {},
) : PttFloorInputSink {

    /** True when the configuration authenticates through an account. */
    val accountBound: Boolean = configuration.authPath == PttRuntimeAuthPath.ACCOUNT

    // Records only whether a speaker label is configured, not the label itself.
    val identity: PttShiftIdentity = PttShiftIdentity(
        eventId = configuration.eventId,
        channelRef = configuration.channelRef,
        speakerLabelPresent = configuration.speakerLabel != null,
    )

    // SupervisorJob keeps one failing child from cancelling its siblings, and
    // Dispatchers.Main.immediate runs the launched coroutines on the main thread, starting at once
    // when already on it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Built with the opening bearer from the configuration; per-session tokens come later from the
    // renewer and are passed into each floor call.
    internal val api = PttControlHttpClient(
        baseUrl = configuration.controlUrl,
        openingBearer = configuration.bearer,
        eventId = configuration.eventId,
        expectedCanSpeak = configuration.canSpeak,
        authPath = configuration.authPath,
        deviceRef = configuration.deviceRef,
        speakerLabel = configuration.speakerLabel,
    )
    // Uses the application context rather than the passed Context, so the room does not hold a
    // shorter-lived one.
    internal val room = LiveKit.create(
        appContext = context.applicationContext,
        overrides = LiveKitOverrides(
            audioOptions = AudioOptions(),
        ),
    )
    // The renewer owns session tokens and credentials; it calls back here to open sessions, tear
    // down and rebuild media, and report each recovery stage as RECOVERING with an unknown floor.
    private val renewer = PttSessionRenewer(
        openSession = { api.openSession(configuration.channelRef, configuration.deviceRef) },
        detachMedia = { detachMedia() },
        attachMedia = { credentials -> attachMedia(credentials) },
        onStage = { recovery ->
            emit(
                state = PttLiveState.RECOVERING,
                floor = PttFloorStatus.UNKNOWN,
                recovery = recovery,
            )
        },
    )
    private val haptics = PttHapticPlayer(context)
    // Its onSuccess and onFailure results become the control loop's delay between ticks.
    private val backoff = PttFloorPollBackoff()

    // Set once by close(); event handlers and loops check it and return early afterwards.
    internal var closed = false
    private var floorPollJob: Job? = null
    private var mediaEventJob: Job? = null
    private var mediaReconnectWatchdog: Job? = null
    private var leaseJob: Job? = null
    private var expiryJob: Job? = null
    // The request ref and generation together identify the held floor grant and are needed to
    // release it; a non-null generation also makes the control loop skip polling.
    private var floorRequestRef: String? = null
    private var floorGeneration: Int? = null
    // Volatile because onHardwareInput writes it from the caller's thread while coroutines read
    // it.
    @Volatile private var pressHeld = false
    // Set only by failTerminal, and only the first time; while non-null, acquisition, transmit and
    // the control loop all stop.
    private var terminalFault: PttLiveFault? = null
    // While a session acquisition is in flight, media drops are expected and not treated as faults.
    @Volatile private var mediaTransitionDepth = 0
    private val mediaTransitionInProgress: Boolean get() = mediaTransitionDepth > 0
    // Serializes press edges, renewal adoption and lease expiry.
    private val edgeMutex = Mutex()

    // Starts DISCONNECTED with no generation; only emit replaces it.
    internal var current = PttLiveSnapshot(PttLiveState.DISCONNECTED, generation = null, floor = PttFloorStatus.UNKNOWN)
    @Volatile private var remoteSpeakerLabel: String? = null

    // Floor, timing and fault default to the current values, but generation and recovery default
    // to null, so callers that must keep them pass them explicitly, as noteFault and
    // onActiveSpeakers do.
    private fun emit(
        state: PttLiveState,
        floor: PttFloorStatus = current.floor,
        timing: PttTransmitTiming? = current.lastTransmit,
        generation: Int? = null,
        recovery: PttRecovery? = null,
        fault: PttLiveFault? = current.fault,
    ) {
        // A TRANSMITTING snapshot inherits the previous start time, so re-emitting TRANSMITTING
        // after a lease renewal keeps the original start; any other state clears it.
        val since = if (state == PttLiveState.TRANSMITTING) current.transmittingSinceMs ?: System.currentTimeMillis() else null
        // The cue is chosen from the old and new state, so it must run before current is replaced.
        PttHapticPolicy.cueForTransition(current.state, state)?.let(haptics::play)
        current = PttLiveSnapshot(
            state = state,
            floor = floor,
            lastTransmit = timing,
            generation = generation,
            recovery = recovery,
            fault = fault,
            transmittingSinceMs = since,
            eventId = configuration.eventId,
            channelRef = configuration.channelRef,
            speakerLabel = remoteSpeakerLabel,
        )
        onState(current)
    }

    fun connect() {
        // An unusable configuration fails terminally without launching any coroutine.
        if (!configuration.isUsable) {
            failTerminal(PttLiveFault.CONFIGURATION_INVALID)
            return
        }
        scope.launch {
            // fault = null clears any fault left over from a previous run.
            emit(PttLiveState.CONNECTING, floor = PttFloorStatus.UNKNOWN, fault = null)
            // The watcher starts first so room events during the first connection are collected.
            // The control loop starts only after that acquisition, and its first tick runs without
            // delay, so a failed first attempt is retried at once.
            startMediaWatch()
            acquireSession(staleToken = null)
            startControlLoop()
        }
    }

    /**
     * Acquires a session through the renewer and returns whether one is now usable.
     * A stage left to retry keeps the engine recovering; giving up is terminal.
     */
    internal suspend fun acquireSession(staleToken: String?): Boolean {
        if (closed || terminalFault != null) return false
        // A counter rather than a flag, because the watchdog, the control loop and a press can
        // acquire at overlapping times; finally keeps the count balanced even when acquire throws
        // or is cancelled.
        mediaTransitionDepth += 1
        val outcome = try {
            renewer.acquire(staleToken)
        } finally {
            mediaTransitionDepth -= 1
        }
        // AlreadyCurrent reports success without resetting floor state or the expiry timer; only
        // Acquired runs onSessionReady.
        when (outcome) {
            is PttSessionAcquireOutcome.Acquired -> {
                onSessionReady(outcome.credentials)
                return true
            }
            is PttSessionAcquireOutcome.AlreadyCurrent -> return true
            is PttSessionAcquireOutcome.Retry -> {
                // Shows how many attempts were used against DefaultMaxAttempts and returns false,
                // so callers back off instead of proceeding.
                emit(
                    state = PttLiveState.RECOVERING,
                    floor = PttFloorStatus.UNKNOWN,
                    recovery = PttRecovery(
                        stage = PttRecoveryStage.WAITING_TO_RETRY,
                        attempt = outcome.attemptsUsed,
                        maxAttempts = PttSessionRenewer.DefaultMaxAttempts,
                    ),
                    fault = outcome.fault,
                )
                return false
            }
            is PttSessionAcquireOutcome.GivenUp -> {
                failTerminal(outcome.fault)
                return false
            }
        }
    }

    // A new session invalidates any held grant, so the lease job and stored grant are cleared, the
    // backoff is reset and expiry renewal is rescheduled.
    private fun onSessionReady(credentials: PttSessionCredentials) {
        // Any floor held under the previous session is dropped.
        leaseJob?.cancel()
        leaseJob = null
        floorRequestRef = null
        floorGeneration = null
        backoff.onSuccess()
        scheduleExpiryRenewal(credentials)
        emit(PttLiveState.LISTENING, floor = PttFloorStatus.UNKNOWN, recovery = null, fault = null)
    }

    private suspend fun detachMedia() {
        // Each step is wrapped separately so a failing microphone call does not skip the
        // disconnect.
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        runCatching { room.disconnect() }
    }

    private suspend fun attachMedia(credentials: PttSessionCredentials) {
        // Exceptions from connect are not caught here; they propagate into the renewer's
        // acquisition.
        room.connect(credentials.liveKitUrl, credentials.liveKitToken)
        room.localParticipant.setMicrophoneEnabled(false) // a fresh connection starts receive-only
    }

    // Replaces any previously scheduled renewal; credentials without an expiry, or already past
    // it, schedule nothing.
    private fun scheduleExpiryRenewal(credentials: PttSessionCredentials) {
        expiryJob?.cancel()
        expiryJob = null
        val expiresAtMs = credentials.expiresAtMs ?: return
        val untilExpiry = expiresAtMs - System.currentTimeMillis()
        if (untilExpiry <= 0) return
        // Renew SessionRenewLeadMs before expiry, but no sooner than halfway there.
        val leadMs = (untilExpiry - SessionRenewLeadMs).coerceAtLeast(untilExpiry / 2)
        expiryJob = scope.launch { runExpiryRenewal(this@PttLiveSessionController, credentials, leadMs) }
    }

    /** Routes room events to the media-state handlers. */
    private fun startMediaWatch() {
        mediaEventJob?.cancel()
        mediaEventJob = scope.launch {
            // Collection lasts until mediaEventJob or the scope is cancelled.
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.ActiveSpeakersChanged -> onActiveSpeakers(event.speakers)
                    is RoomEvent.Reconnecting -> onMediaReconnecting()
                    is RoomEvent.Reconnected -> onMediaReconnected()
                    is RoomEvent.Disconnected -> onMediaDown(event.reason)
                    else -> Unit
                }
            }
        }
    }

    internal fun onActiveSpeakers(speakers: List<Participant>) {
        if (closed) return
        // Identity comparison skips the local participant; the first other speaker's non-blank
        // name becomes the label, and a blank or missing name gives null.
        val remote = speakers.firstOrNull { it !== room.localParticipant }
        val label = remote?.name?.takeIf { it.isNotBlank() }
        // Only a changed label re-emits, passing every current field so the snapshot differs only
        // in speakerLabel.
        if (label == remoteSpeakerLabel) return
        remoteSpeakerLabel = label
        emit(
            state = current.state,
            floor = current.floor,
            timing = current.lastTransmit,
            generation = current.generation,
            recovery = current.recovery,
            fault = current.fault,
        )
    }

    internal fun onMediaReconnecting() {
        // Reconnect events are ignored during acquisition because the renewer's own detach and
        // attach produce them.
        if (closed || mediaTransitionInProgress || terminalFault != null) return
        emit(
            state = PttLiveState.RECOVERING,
            floor = PttFloorStatus.UNKNOWN,
            recovery = PttRecovery(PttRecoveryStage.MEDIA_RECONNECTING),
        )
        // A reconnect that does not finish within the deadline escalates to a fresh session.
        mediaReconnectWatchdog?.cancel()
        // If Reconnected arrives within MediaReconnectDeadlineMs this job is cancelled; otherwise
        // the current token is treated as stale and a fresh session is acquired.
        mediaReconnectWatchdog = scope.launch {
            delay(MediaReconnectDeadlineMs)
            if (closed) return@launch
            acquireSession(staleToken = renewer.sessionToken)
        }
    }

    internal fun onMediaReconnected() {
        mediaReconnectWatchdog?.cancel()
        mediaReconnectWatchdog = null
        if (closed || terminalFault != null) return
        // The floor is reset to UNKNOWN until the next poll reports it.
        emit(PttLiveState.LISTENING, floor = PttFloorStatus.UNKNOWN)
    }

    internal fun onMediaDown(reason: DisconnectReason?) {
        // CLIENT_INITIATED disconnects come from this controller's own detachMedia, so they are
        // not treated as drops.
        if (closed || mediaTransitionInProgress || reason == DisconnectReason.CLIENT_INITIATED || terminalFault != null) return
        // An unexpected drop escalates straight to a fresh session.
        mediaReconnectWatchdog?.cancel()
        mediaReconnectWatchdog = null
        emit(
            state = PttLiveState.RECOVERING,
            floor = PttFloorStatus.UNKNOWN,
            recovery = PttRecovery(PttRecoveryStage.OPENING_SESSION, attempt = 0, maxAttempts = PttSessionRenewer.DefaultMaxAttempts),
            fault = PttLiveFault.MEDIA_LOST,
        )
        // Acquisition runs in its own coroutine so the event collector keeps receiving events
        // meanwhile.
        scope.launch { acquireSession(staleToken = renewer.sessionToken) }
    }

    private fun startControlLoop() {
        floorPollJob?.cancel()
        floorPollJob = scope.launch {
            while (true) {
                // A null tick result ends the loop; otherwise the tick chooses the wait before the
                // next one.
                val waitMs = controlTick() ?: return@launch
                delay(waitMs)
            }
        }
    }

    /**
     * One control-loop iteration: without a session it runs session acquisition; with one
     * it polls floor status. Returns the delay before the next tick, or null to stop.
     */
    private suspend fun controlTick(): Long? {
        if (closed || terminalFault != null) return null
        val token = renewer.sessionToken
        if (token == null) {
            val acquired = acquireSession(staleToken = null)
            // Checked after acquiring because a GivenUp outcome sets terminalFault inside
            // acquireSession.
            if (terminalFault != null) return null
            return if (acquired) backoff.onSuccess() else backoff.onFailure()
        }
        // While a floor generation is held, the lease holder renews the floor, so no status poll
        // is sent and the current interval is reused.
        if (floorGeneration != null) return backoff.intervalMs() // the lease holder renews while transmitting
        return try {
            val floor = api.floorStatus(token)
            renewer.noteControlSuccess()
            // A poll only changes LISTENING or CHANNEL_BUSY, turning both into LISTENING with the
            // polled floor; requesting, transmitting and recovering states are left to their own
            // paths.
            when (current.state) {
                PttLiveState.LISTENING, PttLiveState.CHANNEL_BUSY -> emit(PttLiveState.LISTENING, floor = floor)
                else -> Unit
            }
            backoff.onSuccess()
        } catch (rejection: PttControlResponseException) {
            val waitMs = onControlRejection(rejection, token)
            // A rejection that caused a terminal failure stops the loop instead of waiting.
            if (terminalFault != null) null else waitMs
        } catch (_: PttControlTransportException) {
            noteFault(PttLiveFault.CONTROL_UNREACHABLE)
            backoff.onFailure()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            backoff.onFailure()
        }
    }

    private suspend fun onControlRejection(error: PttControlResponseException, token: String): Long {
        // The policy maps status and code to one of three outcomes: re-acquire, fail terminally,
        // or record a transient fault and back off.
        return when (PttControlFaultPolicy.disposition(error.status, error.code)) {
            PttControlDisposition.RENEW -> {
                // A dead credential triggers a fresh session right away.
                if (acquireSession(staleToken = token)) backoff.onSuccess() else backoff.onFailure()
            }
            PttControlDisposition.CREDENTIAL_REJECTED -> {
                failTerminal(PttLiveFault.CONTROL_REJECTED)
                backoff.onFailure()
            }
            PttControlDisposition.TRANSIENT -> {
                noteFault(PttLiveFault.CONTROL_ERROR)
                backoff.onFailure()
            }
        }
    }

    // Keeps state, floor, generation and recovery and replaces only the fault, so an active
    // recovery display is not overwritten.
    private fun noteFault(fault: PttLiveFault?) {
        emit(
            state = current.state,
            floor = current.floor,
            timing = current.lastTransmit,
            generation = current.generation,
            recovery = current.recovery,
            fault = fault,
        )
    }

    override fun onHardwareInput(input: PttHardwareInput) {
        // pressHeld and the haptic cue update synchronously, so a release is visible to holdFloor
        // and to re-entry checks even while the edge still waits for the mutex.
        pressHeld = input == PttHardwareInput.DOWN
        haptics.play(if (input == PttHardwareInput.DOWN) PttHapticCue.PRESS else PttHapticCue.RELEASE)
        scope.launch {
            // The lock keeps a press and the following release from running interleaved, and also
            // excludes lease adoption and expiry.
            edgeMutex.withLock {
                when (input) {
                    PttHardwareInput.DOWN -> beginTransmit()
                    PttHardwareInput.UP -> endTransmit()
                }
            }
        }
    }

    /**
     * Idempotent leave: stops every job, then tears the session and the Room down
     * without blocking the invoking thread.
     */
    fun close() {
        if (closed) return
        // The session ref is read before renewer.forget() runs, so the server session can still be
        // closed afterwards.
        val credentials = renewer.credentials
        val sessionRef = credentials?.sessionRef
        // Set before anything else so every handler and loop returns early from here on.
        closed = true
        pressHeld = false
        leaseJob?.cancel()
        floorPollJob?.cancel()
        mediaEventJob?.cancel()
        mediaReconnectWatchdog?.cancel()
        expiryJob?.cancel()
        renewer.forget()
        emit(PttLiveState.DISCONNECTED, floor = PttFloorStatus.UNKNOWN)
        // Teardown runs as its own job, stored in PttLiveRuntime.closing; when it completes, the
        // whole scope is cancelled, ending any coroutine still running.
        PttLiveRuntime.closing = scope.launch {
            if (sessionRef != null) runCatching { api.closeOwnSession(sessionRef) }
            detachMedia()
        }.apply { invokeOnCompletion { scope.cancel() } }
    }

    // renewalAllowed limits a press to one re-entry after re-acquiring a session.
    private suspend fun beginTransmit(
        renewalAllowed: Boolean = true,
    ) {
        if (closed || terminalFault != null) return
        if (!configuration.canSpeak) {
            // A configuration that cannot speak stands down with PUBLISH_REFUSED without
            // contacting the server.
            return standDown(PttLiveFault.PUBLISH_REFUSED)
        }
        val session = renewer.sessionToken
        if (session == null) {
            if (!renewalAllowed) return
            // Re-enters only if the press is still held once acquisition finishes.
            if (acquireSession(staleToken = null) && pressHeld) {
                beginTransmit(renewalAllowed = false)
            }
            return
        }
        // The ref is "request_" plus the UUID's 32 hex digits without dashes; it later serves as
        // the release idempotency key.
        val requestRef = "request_${UUID.randomUUID().toString().replace("-", "")}"
        emit(PttLiveState.REQUESTING_FLOOR)

        val pressElapsed = SystemClock.elapsedRealtime()
        // Permission is sampled first, and the wait for a permission event runs alongside the
        // floor request, so the grace window overlaps the network round trip.
        val canPublish = localCanPublish()
        val permission = scope.async { awaitPublishPermission() }
        val grant = try {
            api.requestFloor(session, requestRef)
        } catch (rejection: PttControlResponseException) {
            permission.cancel()
            return onTransmitRejected(rejection, session, renewalAllowed)
        } catch (_: PttControlTransportException) {
            permission.cancel()
            return standDown(PttLiveFault.CONTROL_UNREACHABLE)
        } catch (cancellation: CancellationException) {
            permission.cancel()
            throw cancellation
        } catch (_: Exception) {
            permission.cancel()
            return standDown(PttLiveFault.FLOOR_UNAVAILABLE)
        }
        // Any completed exchange, grant or busy, shows the credential is still honored.
        renewer.noteControlSuccess()
        val grantedElapsed = SystemClock.elapsedRealtime()
        // A null grant means another speaker holds the floor, shown as CHANNEL_BUSY and
        // HELD_BY_OTHER.
        if (grant == null) {
            permission.cancel()
            return emit(PttLiveState.CHANNEL_BUSY, floor = PttFloorStatus.HELD_BY_OTHER)
        }
        // Stored before the microphone is enabled so a release can hand the grant back even if the
        // next steps fail.
        floorRequestRef = requestRef
        floorGeneration = grant.generation
        // An earlier permission skips the wait; otherwise this waits at most
        // PublishPermissionTimeoutMs and yields false on timeout.
        val permitted = canPublish || permission.await()
        val permittedElapsed = SystemClock.elapsedRealtime()

        // Generation and local LiveKit permission have both completed before capture begins.
        val micLed = runCatching {
            room.localParticipant.setMicrophoneEnabled(true)
        }.getOrDefault(false)
        val micElapsed = SystemClock.elapsedRealtime()
        // Press at 1000, grant at 1180, permission at 1200, microphone at 1260 gives 180, 20 and
        // 60 ms.
        val timing = PttTransmitTiming(
            floorGrantMs = grantedElapsed - pressElapsed,
            permissionWaitMs = permittedElapsed - grantedElapsed,
            publishCallMs = micElapsed - permittedElapsed,
            published = micLed,
            permissionTimedOut = !permitted,
            alreadyHadPermission = canPublish,
        )
        if (micLed) {
            // TRANSMITTING is emitted before the lease job starts because the holder's
            // stillHolding check requires that state.
            emit(PttLiveState.TRANSMITTING, floor = PttFloorStatus.HELD_BY_ME, timing = timing, generation = grant.generation, fault = null)
            leaseJob?.cancel()
            leaseJob = scope.launch {
                holdFloor(leaseExpiresAtMs = grant.leaseExpiresAtMs)
            }
        } else {
            emit(PttLiveState.LISTENING, floor = PttFloorStatus.UNKNOWN, timing = timing, fault = PttLiveFault.PUBLISH_REFUSED)
            // A granted but unpublished floor is released at once rather than held.
            releaseHeldFloor(session)
        }
    }

    /**
     * Keeps renewing the floor while the press lasts; an expired lease stands the
     * transmit down.
     */
    private suspend fun holdFloor(leaseExpiresAtMs: Long) {
        // Renewal continues only while the controller is open, not failed, the press is held and
        // the state is still TRANSMITTING.
        val holder = PttFloorLeaseHolder(
            clock = { System.currentTimeMillis() },
            sleep = { ms -> delay(ms) },
            stillHolding = { !closed && terminalFault == null && pressHeld && current.state == PttLiveState.TRANSMITTING },
            renew = { renewFloorOnce() },
        )
        // Expiry takes edgeMutex so it cannot run in the middle of a press edge or an adoption.
        if (holder.hold(leaseExpiresAtMs) == PttFloorLeaseOutcome.EXPIRED) {
            edgeMutex.withLock { expireTransmitLease() }
        }
    }

    /**
     * One renewal attempt under a fresh request ref. Returns the new lease expiry, or null
     * when renewal failed or the press already ended.
     */
    private suspend fun renewFloorOnce(): Long? {
        // Each renewal uses a new request ref; with no session, or a null grant, it reports
        // failure as null.
        val session = renewer.sessionToken ?: return null
        val ref = "request_${UUID.randomUUID().toString().replace("-", "")}"
        val grant = try {
            api.requestFloor(session, ref)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            return null
        } ?: return null
        renewer.noteControlSuccess()
        // Adoption waits for edgeMutex, so endTransmit can cancel the lease job while the renewed
        // grant is still unadopted.
        val adopted = try {
            adoptRenewedFloor(ref, grant)
        } catch (cancellation: CancellationException) {
            // The press ended while adoption waited: hand the fresh generation back.
            withContext(NonCancellable) { runCatching { api.releaseFloor(session, ref, grant.generation) } }
            throw cancellation
        }
        return if (adopted) {
            grant.leaseExpiresAtMs
        } else {
            // The press ended while the renewal was in flight: hand the fresh generation back.
            runCatching { api.releaseFloor(session, ref, grant.generation) }
            null
        }
    }

    /** Adopts a renewed generation atomically with the press still being live. */
    private suspend fun adoptRenewedFloor(requestRef: String, grant: FloorGrant): Boolean =
        edgeMutex.withLock {
            // A null generation means endTransmit or lease expiry has already cleared the grant.
            if (floorGeneration == null || current.state != PttLiveState.TRANSMITTING) {
                false
            } else {
                floorRequestRef = requestRef
                floorGeneration = grant.generation
                // Re-emitting TRANSMITTING keeps transmittingSinceMs, timing and fault from the
                // current snapshot.
                emit(PttLiveState.TRANSMITTING, floor = PttFloorStatus.HELD_BY_ME, generation = grant.generation)
                true
            }
        }

    private suspend fun onTransmitRejected(
        rejection: PttControlResponseException,
        session: String,
        renewalAllowed: Boolean,
    ) {
        when (PttControlFaultPolicy.disposition(rejection.status, rejection.code)) {
            PttControlDisposition.RENEW -> {
                // A failed re-acquisition stops here; a successful one retries the press once, and
                // only while it is still held.
                if (!acquireSession(staleToken = session)) return
                if (renewalAllowed && pressHeld) beginTransmit(renewalAllowed = false)
            }
            PttControlDisposition.CREDENTIAL_REJECTED -> {
                failTerminal(PttLiveFault.CONTROL_REJECTED)
            }
            PttControlDisposition.TRANSIENT -> {
                standDown(PttLiveFault.FLOOR_UNAVAILABLE)
            }
        }
    }

    /** Stands a transmit attempt down to listening, unless recovery owns the outward state. */
    private fun standDown(fault: PttLiveFault?) {
        // A refused transmit must not erase a recovery state.
        if (current.state == PttLiveState.RECOVERING) {
            // A refused transmit must not erase a recovery state, so during RECOVERING only the
            // fault is recorded.
            noteFault(fault)
        } else {
            emit(PttLiveState.LISTENING, floor = PttFloorStatus.UNKNOWN, fault = fault)
        }
    }

    private fun localCanPublish(): Boolean = runCatching {
        // Null permissions or any exception count as not allowed to publish.
        room.localParticipant.permissions?.canPublish == true
    }.getOrDefault(false)

    /** Races a permission event against a short grace window; never blocks past it. */
    private suspend fun awaitPublishPermission(): Boolean = withTimeoutOrNull(PublishPermissionTimeoutMs) {
        // Checks again because permission may have arrived between the earlier sample and
        // subscribing; timeout gives null, turned into false.
        if (localCanPublish()) return@withTimeoutOrNull true
        room.events.events
            .filterIsInstance<RoomEvent.ParticipantPermissionsChanged>()
            .first(PublishPermissionMatcher(this@PttLiveSessionController)::matches)
        true
    } ?: false

    private suspend fun releaseHeldFloor(session: String) {
        // Fields are cleared before the network call so no other path reuses the grant; without a
        // ref or generation only the microphone is turned off.
        val ref = floorRequestRef
        val generation = floorGeneration
        floorRequestRef = null
        floorGeneration = null
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        val idempotencyKey = ref ?: return
        val held = generation ?: return
        runCatching { api.releaseFloor(session, idempotencyKey, held) }
    }

    private suspend fun endTransmit() {
        // The lease job is cancelled first so no renewal can be adopted after the release.
        leaseJob?.cancel()
        leaseJob = null
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        val session = renewer.sessionToken
        val ref = floorRequestRef
        val generation = floorGeneration
        floorRequestRef = null
        floorGeneration = null
        // Releases only when a session, ref and generation all exist, so a press that never got a
        // grant sends nothing.
        if (session != null && ref != null && generation != null) {
            runCatching { api.releaseFloor(session, ref, generation) }
        }
        if (!closed && terminalFault == null) {
            if (current.state == PttLiveState.RECOVERING) return // keep the staged retry visible
            // After a normal release the floor is shown as IDLE, unlike the UNKNOWN set by failure
            // paths.
            emit(PttLiveState.LISTENING, floor = PttFloorStatus.IDLE)
        }
    }

    /** Stands a transmit down once its floor lease has expired. */
    private suspend fun expireTransmitLease() {
        // Fields are cleared without a release call, because the lease has already ended.
        runCatching { room.localParticipant.setMicrophoneEnabled(false) }
        floorRequestRef = null
        floorGeneration = null
        if (closed || terminalFault != null) return
        if (current.state == PttLiveState.RECOVERING) return
        // The grant is gone; the line is never shown as held past its end.
        emit(PttLiveState.LISTENING, floor = PttFloorStatus.UNKNOWN, fault = PttLiveFault.FLOOR_LEASE_EXPIRED)
        // A still-held press makes one fresh floor request without session re-acquisition.
        if (pressHeld) beginTransmit(renewalAllowed = false)
    }

    private fun failTerminal(fault: PttLiveFault?) {
        // Only the first fault is kept; later calls do nothing.
        if (terminalFault != null) return
        terminalFault = fault
        emit(PttLiveState.FAILED, floor = PttFloorStatus.UNKNOWN, fault = fault)
        expiryJob?.cancel()
        mediaReconnectWatchdog?.cancel()
        floorPollJob?.cancel()
        // Runs in a coroutine because disabling the microphone is a suspending call.
        scope.launch { runCatching { room.localParticipant.setMicrophoneEnabled(false) } }
    }

    private companion object {
        /**
         * Grace window for a publish permission event after the floor is granted.
         */
        const val PublishPermissionTimeoutMs: Long = 1_500
        const val TransmitDeferPollMs: Long = 500
        /**
         * Target lead before credential expiry, bounded by the halfway rule in
         * scheduleExpiryRenewal.
         */
        const val SessionRenewLeadMs: Long = 90_000
        /**
         * How long a media reconnect may take before a fresh session is acquired.
         */
        const val MediaReconnectDeadlineMs: Long = 20_000
    }
}
