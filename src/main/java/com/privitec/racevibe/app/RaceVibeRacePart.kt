/*
 * Drives the runner's race screen and its persistent bar from per-event state: the lifecycle
 * phase, the start time, and the service bindings this activity started or adopted. A start opens
 * the server session on the worker, then starts the foreground service on the main thread. The
 * finish is handed to the service, whose results come back as broadcasts and are kept only when
 * RunnerLifecycleBroadcastPolicy accepts them. Between onStart and onStop, a one-second ticker
 * adopts a race the service is already running and refreshes the clock-driven rows, rebuilding the
 * whole screen only when the phase or the presence of a result changes. The open event and the
 * finish request time survive recreation through save and restore.
 */
package com.privitec.racevibe.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import java.util.TimeZone

/** The runner's race in RaceVibeActivity: start and finish, the race screen, its bar and result. */
internal class RaceVibeRacePart(private val activity: RaceVibeActivity) {
    /**
     * The phase of each event by id; phase() reads a missing entry for the open race as READY.
     */
    private val phases = HashMap<String, RunnerTrackingLifecyclePhase>()
    /**
     * Start times in epoch milliseconds, taken from the service binding, from which the elapsed
     * text is counted.
     */
    private val startedAt = HashMap<String, Long>()
    /**
     * Insertion-ordered, so binding() takes the latest one for the open event; broadcasts are
     * checked against this set, and an entry leaves it when its event reaches COMPLETED or FAILED.
     */
    private val requestedBindings = LinkedHashSet<RunnerLocationOutboxBinding>()

    /** The event of the race screen; null while no race is open. */
    private var raceEventId: String? = null
    /**
     * Set when the finish hold is handed off and cleared on a refused handoff, a new start or a
     * new race; RaceExitPolicy uses it to decide on the exit row.
     */
    private var finishRequestedAt: Long? = null

    /** The last lifecycle detail, read while the final drain is incomplete. */
    private var stallDetail: String? = null
    /**
     * True when the service refused the finish; statusText puts it ahead of every phase until the
     * next start.
     */
    private var handoffFailed = false
    /**
     * Cached finish summary; finishSummary keeps it only for the event it was read for.
     */
    private var summary: RunnerRaceFinishSummary? = null

    /** The phase and whether the result showed at the last full bind of the race screen. */
    private var bound: Pair<RunnerTrackingLifecyclePhase, Boolean>? = null

    private val exitRow = RaceExitHomeRow(activity).apply { setOnClickListener { ExitRaceToHomeRef(activity)() } }
    private val title = text(20f, R.color.rv_ink, bold = true)
    private val subtitle = text(14f, R.color.rv_muted)
    private val metrics = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val action = RunnerRaceActionView(activity)
    private val result = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val exits = RunnerRaceResultExitsView(activity)
    private val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(24))
        // The exit row wraps its content; the rows below fill the width and are spaced by top
        // margins.
        addView(exitRow, LinearLayout.LayoutParams(-2, -2))
        addView(title, top(8))
        addView(subtitle, top(4))
        addView(metrics, top(16))
        addView(action, top(20))
        addView(result, top(16))
        addView(exits, top(12))
    }

    private val lifecycleResults = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = lifecycleResult(intent)
    }
    /**
     * Reposts itself every second whether or not a race is open; onStop removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Adoption runs first, so a race the service started becomes the open race before the
            // check below.
            adoptRuntime()
            val eventId = raceEventId
            if (eventId != null && activity.raceRoute.presentsRaceScreen(true)) {
                // The action view is rebound only on a change, so a running hold or confirmation stays.
                val phase = phase()
                // The pair is compared with the one stored by the last full bind: a race that
                // stays ACTIVE only gets refresh, while reaching COMPLETED with a summary found
                // changes the pair from (COMPLETED, false) to (COMPLETED, true) and rebuilds the
                // screen.
                if (bound == phase to (phase == RunnerTrackingLifecyclePhase.COMPLETED && finishSummary(eventId) != null)) {
                    refresh(eventId, phase)
                } else {
                    bindRaceScreen()
                }
            }
            activity.main.postDelayed(this, 1_000L)
        }
    }

    fun restore(state: Bundle) {
        raceEventId = state.getString(SavedEventId)
        // Zero is the default for a missing key, and only positive times are kept, so a missing
        // finish time is restored as null.
        finishRequestedAt = state.getLong(SavedFinishRequestedAt, 0L).takeIf { it > 0L }
    }

    fun save(state: Bundle) {
        state.putString(SavedEventId, raceEventId)
        // The key is written only while a finish is pending, which restore reads back as null.
        finishRequestedAt?.let { state.putLong(SavedFinishRequestedAt, it) }
    }

    /** Registers for the service's lifecycle results and picks up a race the service is running. */
    fun onStart() {
        val filter = IntentFilter(RunnerLocationForegroundService.ActionLifecycleResult)
        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED takes broadcasts only
        // from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(lifecycleResults, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(lifecycleResults, filter)
        }
        // Adopting before the first tick lets the screen open straight onto a race the service
        // already runs.
        adoptRuntime()
        activity.main.post(ticker)
    }

    fun onStop() {
        // Unregistering a receiver that is not registered throws, so the call is wrapped.
        runCatching { activity.unregisterReceiver(lifecycleResults) }
        activity.main.removeCallbacks(ticker)
        // Any hold in progress on the action view is dropped when the activity leaves the
        // foreground.
        action.cancelActiveInteraction()
    }

    fun dismissDialogs() = action.cancelActiveInteraction()

    /** The account boundary: tracking stops and the account's race artifacts go. */
    fun purge() {
        RunnerLocationForegroundService.abortForAccountBoundary(activity)
        androidClearRunnerRaceFinishSummaries(activity)
        phases.clear()
        startedAt.clear()
        requestedBindings.clear()
        raceEventId = null
        finishRequestedAt = null
        stallDetail = null
        summary = null
    }

    /**
     * Returns the backing map itself, so a caller sees later phase changes.
     */
    fun lifecyclePhases(): Map<String, RunnerTrackingLifecyclePhase> = phases
    fun lifecycleStartedAtMs(): Map<String, Long> = startedAt
    fun presentsRaceMode(): Boolean = raceEventId != null
    fun phase(): RunnerTrackingLifecyclePhase = raceEventId?.let(phases::get) ?: RunnerTrackingLifecyclePhase.READY
    fun finishRequestedAtMs(): Long? = finishRequestedAt

    /**
     * The way into the race from the event detail's runner section: "Start" for a verified runner
     * whose start gate is ready, "Back to race" during a race; null otherwise.
     */
    fun detailEntry(eventId: String): View? {
        // STARTING, ACTIVE, FINAL_DRAIN_PENDING and any FINAL_DRAIN_INCOMPLETE count as racing;
        // READY, COMPLETED and FAILED do not.
        val racing = phases[eventId].let {
            it == RunnerTrackingLifecyclePhase.STARTING || it == RunnerTrackingLifecyclePhase.ACTIVE ||
                it == RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING || it is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE
        }
        // A race under way skips the start-gate check, so the way back to it is offered even when
        // a new start would be refused.
        if (!racing && !activity.runner.startGate(eventId).ready) return null
        return Button(activity).apply {
            text = if (racing) {
                activity.getString(R.string.race_persistent_bar_return)
            } else {
                RaceGlyph.prefixing(activity.getString(R.string.race_start))
            }
            isAllCaps = false
            setOnClickListener { openRace(eventId) }
        }
    }

    fun openRace(eventId: String) {
        raceEventId = eventId
        // The route is told of the change before the render that shows the race.
        activity.raceRoute.raceModeDidChange()
        activity.render()
    }

    /**
     * The same root view is rebound on every call.
     */
    fun raceScreen(): View = root.also { bindRaceScreen() }

    fun bindRaceBar(bar: RacePersistentBarView, onOpen: () -> Unit) {
        val eventId = raceEventId
        // One clock reading serves the bar's elapsed text and its metrics, so both show the same
        // instant.
        val now = System.currentTimeMillis()
        val started = eventId?.let(startedAt::get)
        bar.bind(
            RacePersistentBarPresentation.make(eventId?.let(phases::get), presentation(now)?.transmission),
            elapsedText(started, now),
            started,
            now,
            onOpen,
        )
    }

    /** The result was left for HOME: no race is open until the next one. */
    fun dismissResult() {
        // The phase entry is kept, so the event still reads COMPLETED after this.
        raceEventId = null
        summary = null
    }

    private fun bindRaceScreen() {
        // With no open race the screen keeps whatever it showed before.
        val eventId = raceEventId ?: return
        val phase = phase()
        val identity = activity.runner.identity(eventId)?.identity
        title.text = identity?.eventDisplayName ?: activity.events.eventName(eventId)
        subtitle.text = identity?.let {
            // Joins the course label, a dot, the bib label and the bib; with no identity the
            // subtitle is empty.
            it.courseLabel + " · " + activity.getString(R.string.runner_race_mode_bib_label) + " " + it.bib
        }.orEmpty()
        // A result shows only for COMPLETED with a stored summary; until the summary is found the
        // screen stays in its action state.
        val finished = if (phase == RunnerTrackingLifecyclePhase.COMPLETED) finishSummary(eventId) else null
        // Stored for the ticker, which rebuilds only when this pair changes.
        bound = phase to (finished != null)
        refresh(eventId, phase)
        activity.cheerInbox.bindRaceBlock(root, eventId)
        action.visibility = if (finished == null) View.VISIBLE else View.GONE
        // Any FAILED phase counts as startable, so a failed start can be tried again from the same
        // button.
        val startable = phase == RunnerTrackingLifecyclePhase.READY || phase is RunnerTrackingLifecyclePhase.FAILED
        // The block reason is asked for only when a start is possible; a non-null reason makes the
        // state UNAVAILABLE.
        val blocked = if (startable) activity.runner.startBlockedText(eventId) else null
        action.bind(
            state = when {
                blocked != null -> RunnerRaceActionState.UNAVAILABLE
                startable -> RunnerRaceActionState.READY
                phase == RunnerTrackingLifecyclePhase.ACTIVE -> RunnerRaceActionState.ACTIVE
                phase == RunnerTrackingLifecyclePhase.COMPLETED -> RunnerRaceActionState.COMPLETED
                else -> RunnerRaceActionState.BUSY
            },
            statusText = statusText(phase),
            onStart = { start(eventId) },
            onFinish = ::finish,
            onNewRace = ::prepareNewRace,
            blockedReasonText = blocked,
        )
        // The result block is rebuilt from scratch on every full bind.
        result.removeAllViews()
        result.visibility = if (finished == null) View.GONE else View.VISIBLE
        exits.visibility = result.visibility
        if (finished != null) {
            bindResult(finished, identity)
            exits.bind(onHome = LeaveRaceResultToHomeRef(activity), onPrepareNewRace = ::prepareNewRace)
        }
    }

    /** The exit and the metrics, which change with the clock. */
    private fun refresh(eventId: String, phase: RunnerTrackingLifecyclePhase) {
        val now = System.currentTimeMillis()
        exitRow.visibility = if (RaceExitPolicy.showsExitButton(phase, finishRequestedAt, now)) View.VISIBLE else View.GONE
        metrics.removeAllViews()
        // While the last full bind showed a result, the metrics are cleared and not refilled, so
        // only the result is visible.
        if (bound?.second != true) bindMetrics(eventId, now)
    }

    private fun bindMetrics(eventId: String, now: Long) {
        // With no binding the projection is null: the distance reads as unavailable and the
        // transmission as pending.
        val projected = presentation(now)
        row(R.string.runner_race_mode_elapsed_label, elapsedText(startedAt[eventId], now))
        row(
            R.string.runner_race_mode_distance_label,
            projected?.distanceMeters?.let(::kilometres)
                ?: activity.getString(R.string.runner_race_mode_distance_unavailable),
        )
        val transmission = projected?.transmission
        // No transmission and PENDING share the pending text.
        val freshness = when (transmission?.freshness) {
            null, RunnerRaceTransmissionFreshness.PENDING -> R.string.runner_race_mode_transmission_status_pending
            RunnerRaceTransmissionFreshness.FRESH -> R.string.runner_race_mode_transmission_status_fresh
            RunnerRaceTransmissionFreshness.DEGRADED -> R.string.runner_race_mode_transmission_status_degraded
            RunnerRaceTransmissionFreshness.CRITICAL -> R.string.runner_race_mode_transmission_status_critical
        }
        row(
            R.string.runner_race_mode_transmission_label,
            activity.getString(freshness) + (
                transmission?.ackAtMs?.let {
                    " · " + activity.getString(R.string.runner_race_mode_transmission_absolute) + " " +
                        RunnerRaceTransmissionClock.format(it, TimeZone.getDefault())
                } ?: ""
                ),
        )
        // A read failure or a missing binding leaves the marks null, and the row shows its
        // unavailable text.
        val marks = binding()?.let { runCatching { androidRunnerRaceCheckpointStore(activity).load(it) }.getOrNull() }
        row(
            R.string.runner_race_mode_next_checkpoint_label,
            RunnerRaceModeCheckpointPolicy.nextFromMarks(marks?.checkpoints, null)?.label
                ?: activity.getString(R.string.runner_race_mode_next_checkpoint_unavailable),
        )
    }

    private fun bindResult(finished: RunnerRaceFinishSummary, identity: RunnerIdentity?) {
        // The finish counts as confirmed when no unconfirmed entry shares its session ref; a read
        // failure counts as not confirmed.
        val confirmed = runCatching {
            androidRunnerRaceUnconfirmedFinishStore(activity).load().none { it.sessionRef == finished.sessionRef }
        }.getOrDefault(false)
        val presentation = RunnerRaceResultPresentation(
            eventName = identity?.eventDisplayName ?: activity.events.eventName(finished.eventId),
            courseLabel = identity?.courseLabel ?: finished.courseId,
            bib = identity?.bib,
            status = RunnerRaceResultStatusPolicy.status(
                finished.pendingSampleCount,
                RunnerRaceTrackingState.FINISHING,
                confirmed,
            ),
            elapsedText = elapsedText(finished.startedAtMs, finished.finishedAtMs),
            distanceText = kilometres(finished.distanceMeters),
            pace = RunnerRaceAveragePacePolicy.averagePace(finished.distanceMeters, finished.elapsedMs),
        )
        result.contentDescription = activity.getString(R.string.race_result_summary_accessibility)
        result.addView(text(18f, R.color.rv_ink, bold = true).apply { setText(R.string.race_result_title) })
        val status = when (presentation.status) {
            RunnerRaceResultStatus.OK -> R.string.race_result_status_ok
            RunnerRaceResultStatus.SENDING -> R.string.race_result_status_sending
            RunnerRaceResultStatus.AWAITING_SERVER -> R.string.race_result_status_awaiting_server
            RunnerRaceResultStatus.FAILED -> R.string.race_result_status_failed
        }
        result.addView(text(15f, R.color.rv_ink, bold = true).apply { setText(status) }, top(4))
        resultRow(R.string.race_result_elapsed_label, presentation.elapsedText)
        resultRow(R.string.race_result_distance_label, presentation.distanceText)
        resultRow(R.string.race_result_pace_label, presentation.pace.text)
        result.addView(text(13f, R.color.rv_muted).apply { setText(R.string.race_result_reference_notice) }, top(12))
        result.addView(text(13f, R.color.rv_muted).apply { setText(R.string.race_result_official_notice) }, top(4))
    }

    /**
     * Precedence: a refused handoff, then the stall kind of an incomplete final drain, then the
     * phase; FINAL_DRAIN_PENDING falls to the finish-pending text.
     */
    private fun statusText(phase: RunnerTrackingLifecyclePhase): String = activity.getString(
        when {
            handoffFailed -> R.string.runner_race_finish_handoff_failed
            phase is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE -> when (RunnerRaceFinishProgressPolicy.stall(stallDetail)) {
                RunnerRaceFinishStall.UNREACHABLE -> R.string.race_finish_stall_unreachable
                RunnerRaceFinishStall.SIGN_IN_REQUIRED -> R.string.race_finish_stall_sign_in
                RunnerRaceFinishStall.SERVER_WAITING -> R.string.race_finish_stall_server_waiting
                RunnerRaceFinishStall.UNKNOWN -> R.string.race_finish_stall_unknown
            }
            phase == RunnerTrackingLifecyclePhase.READY -> R.string.runner_race_ready
            phase == RunnerTrackingLifecyclePhase.STARTING -> R.string.race_starting
            phase == RunnerTrackingLifecyclePhase.ACTIVE -> R.string.runner_race_active
            phase == RunnerTrackingLifecyclePhase.COMPLETED -> R.string.runner_race_completed
            phase is RunnerTrackingLifecyclePhase.FAILED -> R.string.runner_race_failed
            else -> R.string.runner_race_finish_pending
        },
    )

    /** The start hold: the server session first, then the foreground service with its binding. */
    private fun start(eventId: String) {
        val scoped = activity.runner.identity(eventId)
        val lease = activity.session.activeLease()
        // When a precondition fails the phase is left as it was and the screen is only
        // re-rendered, so the button shows its current state.
        if (scoped == null || lease == null || !activity.runner.startGate(eventId).ready) {
            activity.render()
            return
        }
        // STARTING is set on the main thread before the worker runs, and the last race's finish,
        // handoff flag and summary are cleared, so the screen shows BUSY at once.
        phases[eventId] = RunnerTrackingLifecyclePhase.STARTING
        finishRequestedAt = null
        handoffFailed = false
        summary = null
        activity.render()
        val identity = scoped.identity
        activity.worker.execute {
            // Any failure while opening the session, including losing the lease, turns into a null
            // result and later into a FAILED phase.
            val started = runCatching {
                activity.session.withActiveLease(lease) { credential ->
                    val coordinator = RunnerTrackingLifecycleCoordinator(
                        accountRef = lease.accountRef,
                        sessionEpoch = lease.sessionEpoch,
                        identity = identity,
                        service = activity.remote,
                        tokenProvider = { credential.token },
                        outbox = StartOnlyOutbox,
                        checkpointStore = androidRunnerTrackingCheckpointStore(
                            activity,
                            lease.accountRef,
                            lease.sessionEpoch,
                            eventId,
                            identity.courseId,
                        ),
                        settledSession = { sessionRef ->
                            runCatching { androidRunnerRaceUnconfirmedFinishStore(activity).settled(sessionRef) }
                                .getOrDefault(false)
                        },
                    )
                    coordinator.startOrResume() to coordinator.currentCheckpoint()
                }
            }.getOrNull()
            // The course's checkpoints, for the next-checkpoint line and the notification.
            val passages = runCatching {
                // A failed fetch, or no course matching the runner's course, gives null passages,
                // and no checkpoint record is saved.
                activity.remote.publicEvent(eventId).courses.first { it.courseId == identity.courseId }
                    .technicalBaseline?.checkpoints
            }.getOrNull()
            activity.main.post {
                // The binding is worked out on the main thread from the session as it is now,
                // which may differ from the lease used on the worker.
                val binding = started?.let { (phase, checkpoint) ->
                    RunnerVisibleTrackingResumePolicy.binding(
                        activity.session.state,
                        activity.session.activeLease(),
                        scoped,
                        activity.runner.preparedCourse(eventId) != null,
                        phase,
                        checkpoint,
                        androidRunnerDeviceId(activity),
                    )
                }
                // Outcomes: no binding keeps the coordinator's FAILED phase or else
                // SERVICE_UNAVAILABLE; a started service gives ACTIVE after recording the binding,
                // the start time and the checkpoint marks; a refused service start gives
                // SERVICE_UNAVAILABLE.
                phases[eventId] = when {
                    binding == null -> started?.first as? RunnerTrackingLifecyclePhase.FAILED
                        ?: RunnerTrackingLifecyclePhase.FAILED(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
                    RunnerLocationForegroundService.startFromVisibleActivity(activity, binding) -> {
                        requestedBindings += binding
                        startedAt[eventId] = binding.startedAtMs
                        passages?.let {
                            val record = RunnerRaceCheckpointRecord(eventId, identity.courseId, RunnerRaceCheckpointStore.marks(it))
                            // A failed save is ignored; the next-checkpoint row then shows its
                            // unavailable text.
                            runCatching { androidRunnerRaceCheckpointStore(activity).save(record) }
                        }
                        RunnerTrackingLifecyclePhase.ACTIVE
                    }
                    else -> RunnerTrackingLifecyclePhase.FAILED(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
                }
                activity.render()
            }
        }
    }

    /** The finish hold: the service freezes, drains and finishes; its result comes as a broadcast. */
    private fun finish() {
        val eventId = raceEventId ?: return
        finishRequestedAt = System.currentTimeMillis()
        stallDetail = null
        // A refused handoff clears the request time and leaves the phase ACTIVE, so the finish
        // hold can be tried again; an accepted one waits in FINAL_DRAIN_PENDING for the service's
        // broadcast.
        handoffFailed = !RunnerLocationForegroundService.finishAfterConfirmedHold(activity)
        if (handoffFailed) finishRequestedAt = null
        phases[eventId] = if (handoffFailed) RunnerTrackingLifecyclePhase.ACTIVE else RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING
        activity.render()
    }

    private fun prepareNewRace() {
        // The open race stays set, so the screen returns to its start state for the same event.
        val eventId = raceEventId ?: return
        activity.runner.identity(eventId)?.let {
            // A failed clear is ignored; the cached summary and the phase are reset either way.
            runCatching { androidRunnerRaceFinishSummaryStore(activity, it.accountRef, eventId, it.identity.courseId).clear() }
        }
        summary = null
        finishRequestedAt = null
        phases[eventId] = RunnerTrackingLifecyclePhase.READY
        startedAt.remove(eventId)
        activity.render()
    }

    private fun lifecycleResult(intent: Intent) {
        // A broadcast missing any required extra, or carrying an unknown outcome, is dropped.
        val eventId = intent.getStringExtra(RunnerLocationForegroundService.ExtraEventId) ?: return
        val outcome = RunnerServiceLifecycleOutcome.fromWire(intent.getStringExtra(RunnerLocationForegroundService.ExtraOutcome))
            ?: return
        // The policy weighs the session, both leases, the requested bindings and the service's
        // persisted binding; a null answer drops the broadcast.
        val binding = RunnerLifecycleBroadcastPolicy.acceptedBinding(
            eventId = eventId,
            accountRef = intent.getStringExtra(RunnerLocationForegroundService.ExtraAccountRef) ?: return,
            sessionRef = intent.getStringExtra(RunnerLocationForegroundService.ExtraSessionRef) ?: return,
            sessionEpoch = intent.getStringExtra(RunnerLocationForegroundService.ExtraSessionEpoch) ?: return,
            authorizationRejected = outcome == RunnerServiceLifecycleOutcome.AUTHORIZATION_REJECTED,
            signedIn = activity.session.state as? AccountSessionState.SignedIn,
            credentialLease = activity.session.currentCredentialLease(),
            activeLease = activity.session.activeLease(),
            requested = requestedBindings,
            persisted = runCatching { androidRunnerLocationRuntimeStore(activity).load() }.getOrNull(),
        ) ?: return
        // The sequence is optional: -1 marks it as absent and is passed on as null.
        val sequence = intent.getLongExtra(RunnerLocationForegroundService.ExtraAcceptedThroughSequence, -1L)
        val phase = RunnerServiceLifecycleResultPolicy.phase(outcome, sequence.takeIf { it >= 0L }) ?: return
        // The detail is kept for statusText, which reads the stall kind from it while the final
        // drain is incomplete.
        stallDetail = intent.getStringExtra(RunnerLocationForegroundService.ExtraDetail)
        // Classes are compared rather than values, so a new payload for the same phase type does
        // not count as a change for the route.
        val changed = phases[eventId]?.javaClass != phase.javaClass
        phases[eventId] = phase
        // Terminal phases drop their binding, so later broadcasts for it are checked without it.
        if (phase == RunnerTrackingLifecyclePhase.COMPLETED || phase is RunnerTrackingLifecyclePhase.FAILED) {
            requestedBindings.remove(binding)
        }
        if (changed && eventId == raceEventId) activity.raceRoute.raceModeDidChange()
        activity.render()
    }

    /**
     * A race the service runs for the signed-in account becomes the open race; a finish that
     * completed while no receiver was registered is known by its summary.
     */
    private fun adoptRuntime() {
        val accountRef = activity.signedInAccountRef() ?: return
        // Only the service's stored binding for the signed-in account counts, and never the duty
        // course; a read failure counts as none.
        val binding = runCatching { androidRunnerLocationRuntimeStore(activity).load() }.getOrNull()
            ?.takeIf { it.accountRef == accountRef && it.courseId != RunnerTrackingLifecycleContract.DutyCourseId }
        if (binding == null) {
            val open = raceEventId ?: return
            val finishing = phase().let { it == RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING || it is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE }
            // With no running service, a finishing open race whose summary can be read is marked
            // COMPLETED, which covers a finish that ended while no receiver was registered.
            if (finishing && finishSummary(open) != null) phases[open] = RunnerTrackingLifecyclePhase.COMPLETED
            return
        }
        // Being a set, it ignores a binding equal to one it already holds, so repeated ticks do
        // not grow it.
        requestedBindings += binding
        startedAt[binding.eventId] = binding.startedAtMs
        // A phase already past READY is kept, so a race in final drain is not set back to ACTIVE.
        if (phases[binding.eventId].let { it == null || it == RunnerTrackingLifecyclePhase.READY }) {
            phases[binding.eventId] = RunnerTrackingLifecyclePhase.ACTIVE
        }
        // Only opens the adopted race when none is open; an open race is never replaced here.
        if (raceEventId == null) {
            raceEventId = binding.eventId
            activity.render()
        }
    }

    /** The binding the service was started with for the open race. */
    private fun binding(): RunnerLocationOutboxBinding? = requestedBindings.lastOrNull { it.eventId == raceEventId }

    private fun presentation(now: Long): RunnerRaceMetricsPresentation? {
        val binding = binding() ?: return null
        // A failed read passes a null snapshot to the projection.
        val snapshot = runCatching { androidRunnerRaceMetricsStore(activity, binding).load() }.getOrNull()
        return RunnerRaceMetricsPresentation.project(snapshot, now)
    }

    /** The service writes the summary just after its COMPLETED result, so it is read until found. */
    private fun finishSummary(eventId: String): RunnerRaceFinishSummary? {
        // A cached summary is used only for the same event; otherwise the store is read again, so
        // the ticker finds the summary once the service has written it.
        summary?.takeIf { it.eventId == eventId }?.let { return it }
        val scoped = activity.runner.identity(eventId) ?: return null
        summary = runCatching {
            androidRunnerRaceFinishSummaryStore(activity, scoped.accountRef, eventId, scoped.identity.courseId).load()
        }.getOrNull()
        return summary
    }

    private fun row(label: Int, value: String) {
        metrics.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(13f, R.color.rv_muted).apply { setText(label) })
                addView(text(22f, R.color.rv_ink, bold = true).apply { text = value })
            },
            top(10),
        )
    }

    private fun resultRow(label: Int, value: String) {
        result.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(text(14f, R.color.rv_muted).apply { setText(label) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(16f, R.color.rv_ink, bold = true).apply { text = value })
            },
            top(8),
        )
    }

    private fun text(size: Float, color: Int, bold: Boolean = false): TextView = TextView(activity).apply {
        textSize = size
        setTextColor(activity.getColor(color))
        if (bold) typeface = RaceVibeTypography.bold(resources)
    }

    private fun kilometres(meters: Double): String =
        String.format(Locale.ROOT, "%.2f ", meters / 1_000.0) + activity.getString(R.string.runner_race_mode_distance_value_unit)

    /** "h:mm:ss" from the start to [nowMs]; "0:00:00" while no start is known. */
    private fun elapsedText(startedAtMs: Long?, nowMs: Long): String {
        // Negative spans count as zero; a start at 1000 and a now of 3726000 give 3725 seconds,
        // shown as "1:02:05".
        val seconds = startedAtMs?.let { (nowMs - it).coerceAtLeast(0L) / 1_000L } ?: 0L
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Width -1 fills the parent and height -2 wraps the content.
     */
    private fun top(value: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(value) }

    /**
     * The pixel value is truncated; 3 dp at a density of 1.5 gives 4.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    /** Starts only: the foreground service owns the outbox and the finish. */
    private object StartOnlyOutbox : RunnerTrackingFinalOutbox {
        // Any freeze or drain attempt fails with INVALID_BINDING, so a coordinator built with this
        // outbox cannot finish a race.
        override fun freezeFinalSequence(): Long =
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)

        override fun drainThrough(expectedFinalSequence: Long): Long =
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)
    }

    private companion object {
        const val SavedEventId = "race.event_id"
        const val SavedFinishRequestedAt = "race.finish_requested_at_ms"
    }
}
