/*
 * Lets a staff member confirm or claim a field role for one event, then start and finish a
 * location duty session for it. Role loading, claiming, duty start and the settling of queued
 * finishes run on a single worker thread and post their results back to the UI thread. There they
 * update the state fields and call render, which rebuilds a Confirmed state with a fresh duty
 * presentation and binds it to the panel and the bottom bar. onStart registers the lifecycle
 * receiver, adopts the persisted duty phase, settles queued finishes, reloads duty materials and
 * starts a one-second ticker, and onStop undoes the callbacks and the receiver. The duty phase
 * moves through startDuty, finishDuty and the service's lifecycle broadcasts.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Executors

internal class StaffFieldRoleActivity : Activity() {
    /**
     * Worker tasks run one at a time in submission order; it is shut down in onDestroy, so the
     * code that submits later checks isShutdown or wraps execute in runCatching.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Drives both the ticker and the finish handoff retries; onStop removes both.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var panel: StaffFieldRoleView
    private lateinit var bottomChrome: RaceVibeBottomNavigationView
    private lateinit var locationPermission: AndroidRunnerLocationPermission
    /**
     * Stays null when ServiceOrigin.parse returns null; then loadRole shows Unavailable, while
     * claim, startDuty and settlement return without doing anything.
     */
    private var remote: RaceVibeRemoteService? = null
    /**
     * Holds the validated id, or the empty string when the extra is missing or fails validSlug.
     */
    private var eventId = ""
    private var eventName = ""
    /**
     * render replaces a Confirmed value with a copy carrying the current duty presentation, so
     * this field is rewritten on every render.
     */
    private var state: StaffFieldRoleState = StaffFieldRoleState.Checking
    /**
     * True while a role, claim or duty-start request is outstanding on the worker; it is passed to
     * the panel model.
     */
    private var busy = false
    /**
     * Set only after a successful claim for this event and copied into every later Confirmed
     * state.
     */
    private var claimedLoginId: String? = null
    private var dutyPhase = StaffDutyPhase.IDLE
    private var dutyBlock: StaffDutyBlock? = null
    /**
     * Set only by a COMPLETED lifecycle outcome and cleared when a new duty start begins.
     */
    private var dutyJustFinished = false
    private var dutySessionMaterial: StaffDutyLocalSession? = null
    private var dutyMetricsMaterial: RunnerRaceMetricsSnapshot? = null
    /**
     * The first non-null store from dutyStore is kept for the life of the activity; nothing in
     * this class clears it.
     */
    private var dutyStoreCache: StaffDutySessionStore? = null
    private var batteryMaterial: StaffDutyBatterySnapshot? = null
    /**
     * Never reset, so the five-tick schedule continues across onStop and onStart.
     */
    private var tickCount = 0L
    /**
     * Counts the handoff retries that have been scheduled; only a successful handoff resets it to
     * zero.
     */
    private var handoffRetries = 0
    private var consentSheet: StaffDutyConsentSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or one that fails validSlug gives the empty string.
        eventId = intent?.getStringExtra(ExtraEventId)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            .orEmpty()
        // A blank or missing name falls back to the event id.
        eventName = intent?.getStringExtra(ExtraEventName)
            ?.takeIf(String::isNotBlank)
            ?: eventId
        locationPermission = AndroidRunnerLocationPermission(this)
        remote = ServiceOrigin.parse("https://auth.fieldapp.example", false)?.let(::RaceVibeRemoteService)
        // Each panel action is routed to a method of this activity; the radio, schedule and
        // progress screens are opened with this event's id.
        panel = StaffFieldRoleView(this, eventName).also { view ->
            view.setOnRetryRole { loadRole() }
            view.setOnClaim(::claim)
            view.setOnStartDuty { startDuty() }
            view.setOnFinishDuty { finishDuty() }
            view.setOnOpenRadio {
                // The radio opens only when PttOperationsPolicy accepts this event id; otherwise
                // the tap does nothing.
                if (PttOperationsPolicy.eventId(eventId)) {
                    startActivity(StaffRadioActivity.intent(this, eventId))
                }
            }
            view.setOnOpenConsent { showConsentSheet() }
            view.setOnOpenSchedule {
                startActivity(StaffDutyScheduleActivity.intent(this, eventId))
            }
            view.setOnOpenProgress {
                startActivity(StaffRaceProgressActivity.intent(this, eventId, eventName))
            }
            view.setOnOpenRace { openRace() }
            view.setOnResolveLocationPermission { resolveLocationPermission() }
            view.setOnOpenAppSettings { locationPermission.openAppSettings(this) }
        }
        val content = RaceVibeBodyScrollView(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            addView(panel, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        val header = RaceVibeRootNavigationView(this).apply {
            applySystemBarInsets(includeBottom = false)
            bindPushed(getString(R.string.staff_field_role_title)) { finish() }
        }
        bottomChrome = RaceVibeBottomNavigationView(this).apply {
            applySystemBarInsets(includeTop = false)
        }
        // The header goes above the scrolling content and the bottom bar below it.
        val shell = RaceVibeOverlayShellLayout(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            attach(content, listOf(header), listOf(bottomChrome))
        }
        setContentView(shell)
        // The first render shows the initial Checking state before onStart loads anything.
        render()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("com.privitec.racevibe.action.RUNNER_LOCATION_LIFECYCLE_RESULT")
        // The flagged overload with RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(lifecycleResults, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerLifecycleReceiverLegacy(filter)
        }
        // The persisted phase is adopted before loadRole, so the first render of a refreshed role
        // already reflects a running duty.
        adoptRuntimeDutyPhase()
        // Settle only this event's durable finish obligations on the worker.
        settleUnconfirmedDutyFinish()
        // Restore local duty materials; a stop is classified only by the lifecycle result broadcast.
        reloadDutyMaterials()
        // Sampled once now, because the ticker only samples again on every fifth tick.
        batteryMaterial = readBattery()
        loadRole()
        // The ticker reposts itself every second until onStop removes it.
        main.post(ticker)
    }

    private fun registerLifecycleReceiverLegacy(filter: IntentFilter) {
        @Suppress("DEPRECATION")
        registerReceiver(lifecycleResults, filter)
    }

    override fun onStop() {
        // A pending handoff retry is cancelled, but handoffRetries keeps its count.
        main.removeCallbacks(ticker)
        main.removeCallbacks(handoffRetry)
        panel.cancelActiveInteraction()
        // Wrapped because unregistering a receiver that is not registered throws.
        runCatching { unregisterReceiver(lifecycleResults) }
        super.onStop()
    }

    override fun onDestroy() {
        // Interrupts running tasks and drops queued ones; later submissions are guarded by
        // isShutdown checks.
        worker.shutdownNow()
        consentSheet?.takeIf(StaffDutyConsentSheetDialog::isShowing)?.dismiss()
        consentSheet = null
        super.onDestroy()
    }

    /**
     * Re-renders so new runtime grants show immediately; duty still starts only from its explicit button.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // render queries the permission state again, so a new grant shows without starting duty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        render()
    }

    /** Opens the consent sheet; only one instance is shown at a time. */
    private fun showConsentSheet() {
        // Avoids showing a dialog on a window that is going away.
        if (isFinishing || isDestroyed) return
        if (consentSheet?.isShowing == true) return
        StaffDutyConsentSheetDialog(this).also { dialog ->
            dialog.show()
            consentSheet = dialog
        }
    }

    /** Leaves this screen for another shell tab; the staff tab is already the current one. */
    fun openShellTab(tab: AppShellTab) {
        if (tab == AppShellTab.STAFF) return
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity forward and clears what sits
        // above it; the requested tab travels as its wire value, and this screen then finishes.
        startActivity(
            Intent(this, RaceVibeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.privitec.racevibe.extra.OPEN_TAB", tab.wire)
        )
        finish()
    }

    /**
     * Does the same navigation as openShellTab, always targeting the home tab.
     */
    private fun openRace() {
        startActivity(
            Intent(this, RaceVibeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.privitec.racevibe.extra.OPEN_TAB", AppShellTab.HOME.wire)
        )
        finish()
    }

    private fun resolveLocationPermission() {
        // Chooses the single next step for the current state. Request results come back through
        // onRequestPermissionsResult, which re-renders whatever the request code.
        when (locationPermission.state(this)) {
            RunnerLocationPermissionState.NEEDS_FOREGROUND_PERMISSION ->
                locationPermission.requestForeground(this, ForegroundLocationRequest)
            RunnerLocationPermissionState.NEEDS_NOTIFICATION_PERMISSION ->
                locationPermission.requestNotifications(this, NotificationRequest)
            RunnerLocationPermissionState.LOCATION_SERVICES_DISABLED ->
                locationPermission.openLocationSettings(this)
            RunnerLocationPermissionState.OPEN_APP_SETTINGS ->
                locationPermission.openAppSettings(this)
            RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE -> Unit
        }
    }

    private fun loadRole() {
        // A missing service or a missing lease both show Unavailable without any request.
        val service = remote ?: run {
            state = StaffFieldRoleState.Unavailable
            render()
            return
        }
        val lease = lease() ?: run {
            state = StaffFieldRoleState.Unavailable
            render()
            return
        }
        // A Confirmed state is kept during a refresh so the screen does not drop back to Checking;
        // any other state shows Checking.
        if (state !is StaffFieldRoleState.Confirmed) state = StaffFieldRoleState.Checking
        busy = true
        render()
        worker.execute {
            val result = runCatching {
                // Any exception thrown inside withActive or the service call becomes a failure
                // result.
                RaceVibeAccountSessionAuthority.instance.withActive(
                    lease,
                    androidAccountCredentialStore(this)
                ) { credential ->
                    service.staffRoleSelf(eventId, credential.token) to credential.displayName
                }
            }
            runOnUiThread {
                busy = false
                // A success with a role gives Confirmed, a success without a role gives an empty
                // Claim form, and any failure gives Unavailable.
                state = result.getOrNull()?.let { (role, displayName) ->
                    role.role?.let { confirmed(role, displayName) }
                        ?: StaffFieldRoleState.Claim()
                } ?: StaffFieldRoleState.Unavailable
                render()
            }
        }
    }

    private fun claim(staffLoginId: String, last4: String, claimCode: String) {
        // Without a service the claim is dropped silently.
        val service = remote ?: return
        val lease = lease() ?: run {
            state = StaffFieldRoleState.Claim(StaffClaimFailure.INVALID_SESSION)
            render()
            return
        }
        // Input that StaffClaimPolicy rejects is reported as CLAIM_REFUSED without any network
        // call.
        if (!StaffClaimPolicy.canSubmit(staffLoginId, last4, claimCode)) {
            state = StaffFieldRoleState.Claim(StaffClaimFailure.CLAIM_REFUSED)
            render()
            return
        }
        state = StaffFieldRoleState.Claiming
        busy = true
        render()
        worker.execute {
            val result = runCatching {
                RaceVibeAccountSessionAuthority.instance.withActive(
                    lease,
                    androidAccountCredentialStore(this)
                ) { credential ->
                    service.claimStaff(staffLoginId, claimCode, last4, credential.token)
                }
            }
            runOnUiThread {
                busy = false
                val claim = result.getOrNull()
                when {
                    // A receipt for another event cannot be presented on this screen.
                    claim != null && claim.eventId != eventId -> {
                        // The receipt's login id is not stored, so a later Confirmed state will
                        // not show it.
                        state = StaffFieldRoleState.Claim(
                            mismatch = true
                        )
                        render()
                    }
                    claim != null -> {
                        // Stored before loadRole so that confirmed() includes the claimed login.
                        claimedLoginId = claim.staffLoginId
                        // Re-fetch the role for the claimed login unless the worker is already shut down.
                        if (!worker.isShutdown) loadRole()
                    }
                    else -> {
                        // Only a StaffClaimException carries its own failure; any other error,
                        // such as an I/O failure, shows RESPONSE_REJECTED.
                        state = StaffFieldRoleState.Claim(
                            failure = (result.exceptionOrNull() as? StaffClaimException)?.failure
                                ?: StaffClaimFailure.RESPONSE_REJECTED
                        )
                        render()
                    }
                }
            }
        }
    }

    /**
     * Adopts the on-duty phase from the persisted runtime binding for this event; a missing binding
     * ends an on-duty phase.
     */
    private fun adoptRuntimeDutyPhase() {
        // A failed load is treated as no binding.
        val binding = runCatching { androidRunnerLocationRuntimeStore(this).load() }.getOrNull()
        if (StaffDutyPresentationPolicy.onDuty(binding, eventId)) {
            // FINISHING is kept while the binding exists; STARTING and IDLE are left unchanged
            // when there is no binding.
            if (dutyPhase != StaffDutyPhase.FINISHING) dutyPhase = StaffDutyPhase.ON_DUTY
        } else if (dutyPhase == StaffDutyPhase.ON_DUTY) {
            dutyPhase = StaffDutyPhase.IDLE
        }
    }

    /**
     * Starts duty for this event. Once started, the foreground service owns sampling and upload.
     */
    private fun startDuty() {
        // Without a service the start is dropped silently; a missing lease shows
        // START_UNAVAILABLE.
        val service = remote ?: return
        val lease = lease() ?: run {
            dutyBlock = StaffDutyBlock.START_UNAVAILABLE
            render()
            return
        }
        if (locationPermission.state(this) !=
            RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE
        ) {
            // Never convert a denial or uncertain setting into an impossible foreground-service start.
            resolveLocationPermission()
            return
        }
        val existing = runCatching {
            androidRunnerLocationRuntimeStore(this).load()
        }.getOrNull()
        // A runtime binding that onDuty rejects for this event blocks the start; no binding, or
        // this event's own binding, lets the start or resume proceed.
        if (existing != null && !StaffDutyPresentationPolicy.onDuty(existing, eventId)) {
            dutyBlock = StaffDutyBlock.SESSION_CONFLICT
            render()
            return
        }
        // busy and STARTING are shown before the worker runs, so the panel reflects the pending
        // start.
        dutyPhase = StaffDutyPhase.STARTING
        dutyBlock = null
        dutyJustFinished = false
        busy = true
        render()
        // Read on the UI thread; its percent is recorded as the session's start battery.
        val startBattery = readBattery().also { batteryMaterial = it }
        worker.execute {
            // Staff duty reuses the runner identity with the fixed STAFF marker as course, label
            // and bib.
            val identity = RunnerIdentity(
                eventId = eventId,
                eventDisplayName = eventName,
                courseId = "STAFF",
                courseLabel = "STAFF",
                bib = "STAFF",
                verifiedAtMs = System.currentTimeMillis(),
                gearCatalog = null
            )
            // Checkpoints are scoped by account, session epoch, event and the STAFF course.
            val store = androidRunnerTrackingCheckpointStore(
                this,
                lease.accountRef,
                lease.sessionEpoch,
                eventId,
                "STAFF"
            )
            // A failing read of the unconfirmed-finish ledger counts as not settled.
            val started = runCatching {
                RaceVibeAccountSessionAuthority.instance.withActive(
                    lease,
                    androidAccountCredentialStore(this)
                ) { credential ->
                    val coordinator = RunnerTrackingLifecycleCoordinator(
                        accountRef = lease.accountRef,
                        sessionEpoch = lease.sessionEpoch,
                        identity = identity,
                        service = service,
                        tokenProvider = { credential.token },
                        outbox = DutyStartOnlyOutbox,
                        checkpointStore = store,
                        settledSession = { sessionRef ->
                            runCatching {
                                androidRunnerRaceUnconfirmedFinishStore(this).settled(sessionRef)
                            }.getOrDefault(false)
                        }
                    )
                    // The receipt is read from the checkpoint after startOrResume, so a resumed
                    // session yields its stored receipt.
                    coordinator.startOrResume() to coordinator.currentCheckpoint().sessionReceipt
                }
            }.getOrNull()
            runOnUiThread {
                busy = false
                val phase = started?.first
                val receipt = started?.second
                // Only an ACTIVE phase that has a receipt counts as started; an exception leaves
                // both values null.
                if (phase == RunnerTrackingLifecyclePhase.ACTIVE && receipt != null) {
                    // Persist the local session before the foreground service starts.
                    val local = StaffDutyLocalSession(
                        eventId = eventId,
                        sessionRef = receipt.sessionRef,
                        startedAtMs = receipt.startedAtMs,
                        sampleAfterMs = receipt.sampleAfterMs,
                        uploadAfterMs = receipt.uploadAfterMs,
                        startBatteryPercent = startBattery.percent,
                        resumed = receipt.outcome == RunnerTrackingStartOutcome.RESUMED
                    )
                    // A failed save is ignored, and the in-memory session is still set.
                    runCatching { dutyStore()?.save(local) }
                    dutySessionMaterial = local
                    // A false return from the service start turns the result into IDLE with
                    // START_UNAVAILABLE.
                    val serviceStarted = RunnerLocationForegroundService.startFromVisibleActivity(
                        this,
                        RunnerLocationOutboxBinding(
                            accountRef = lease.accountRef,
                            eventId = eventId,
                            courseId = "STAFF",
                            sessionRef = receipt.sessionRef,
                            deviceId = androidRunnerDeviceId(this),
                            startedAtMs = receipt.startedAtMs,
                            sessionEpoch = lease.sessionEpoch
                        )
                    )
                    dutyPhase = if (serviceStarted) StaffDutyPhase.ON_DUTY else StaffDutyPhase.IDLE
                    dutyBlock = if (serviceStarted) null else StaffDutyBlock.START_UNAVAILABLE
                } else {
                    dutyPhase = StaffDutyPhase.IDLE
                    // A phase that is not FAILED, including null after an exception, falls through
                    // to START_UNAVAILABLE.
                    dutyBlock = when ((phase as? RunnerTrackingLifecyclePhase.FAILED)?.failure) {
                        // Only the reasons the duty screen can act on are named; any other shows start unavailable.
                        RunnerTrackingLifecycleFailure.STAFF_AUTHORIZATION_REQUIRED ->
                            StaffDutyBlock.AUTHORIZATION_REVOKED
                        RunnerTrackingLifecycleFailure.DUTY_SESSION_CONFLICT ->
                            StaffDutyBlock.SESSION_CONFLICT
                        else -> StaffDutyBlock.START_UNAVAILABLE
                    }
                }
                render()
            }
        }
    }

    /**
     * One Runnable instance is reused so that removeCallbacks can cancel a pending retry.
     */
    private val handoffRetry = Runnable { finishDuty() }

    /** Ends duty through the foreground service's confirmed hold, retrying the handoff a bounded number of times. */
    private fun finishDuty() {
        // Also makes a retry that fires after the phase has changed do nothing.
        if (dutyPhase != StaffDutyPhase.ON_DUTY) return
        main.removeCallbacks(handoffRetry)
        dutyPhase = StaffDutyPhase.FINISHING
        dutyBlock = null
        render()
        // The final hold and upload are completed by the foreground service.
        if (RunnerLocationForegroundService.finishAfterConfirmedHold(this)) {
            handoffRetries = 0
            return
        }
        dutyPhase = StaffDutyPhase.ON_DUTY
        dutyBlock = StaffDutyBlock.FINAL_DRAIN_INCOMPLETE
        render()
        // Retry the handoff later, a bounded number of times.
        if (handoffRetries < MaximumHandoffRetries) {
            handoffRetries += 1
            main.postDelayed(handoffRetry, 15_000L)
        }
    }

    /** Outbox used only to start duty; freezing or draining always fails with an invalid binding. */
    private object DutyStartOnlyOutbox : RunnerTrackingFinalOutbox {
        override fun freezeFinalSequence(): Long =
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)

        override fun drainThrough(expectedFinalSequence: Long): Long =
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)
    }

    /**
     * Retries this event's unconfirmed duty finishes on the worker and forgets rows that are settled
     * or that the policy clears.
     */
    private fun settleUnconfirmedDutyFinish() {
        // Needs both the service and a valid lease; otherwise the rows stay queued for a later
        // onStart.
        val service = remote ?: return
        val lease = lease() ?: return
        // An unreadable ledger counts as empty, so nothing is retried.
        val queued = runCatching {
            androidRunnerRaceUnconfirmedFinishStore(this).load()
        }.getOrDefault(emptyList())
        val selected = StaffDutyFinishSettlementPolicy.dutyRows(eventId, queued)
        if (selected.isEmpty() || worker.isShutdown) return
        // Guards against the worker being shut down between the check and the submit.
        runCatching {
            worker.execute {
                selected.forEach { row ->
                    // A failure counts as settled only when the policy clears it from the ledger.
                    val terminallyImpossible = runCatching {
                        RaceVibeAccountSessionAuthority.instance.withActive(
                            lease,
                            androidAccountCredentialStore(this)
                        ) { credential ->
                            service.finish(
                                eventId = row.eventId,
                                courseId = row.courseId,
                                sessionReceipt = RunnerTrackingSessionReceipt(
                                    outcome = RunnerTrackingStartOutcome.RESUMED,
                                    sessionRef = row.sessionRef,
                                    eventId = row.eventId,
                                    courseId = row.courseId,
                                    startedAtMs = row.startedAtMs,
                                    sampleAfterMs = 0,
                                    uploadAfterMs = 0
                                ),
                                expectedFinalSequence = row.expectedFinalSequence,
                                clientRequestId = row.finishRequestId,
                                token = credential.token
                            )
                            true
                        }
                    }.recoverCatching { error ->
                        if (!StaffDutyFinishSettlementPolicy.clearsLedger(error)) {
                            throw error
                        }
                        true
                    }.getOrDefault(false) == true
                    // Each attempt is recorded, together with whether the row will be forgotten.
                    RunnerRaceDiagnostics.finishRetry(
                        row.eventId,
                        terminallyImpossible,
                        row.expectedFinalSequence
                    )
                    // Rows that were not settled stay in the ledger for the next onStart.
                    if (terminallyImpossible) {
                        runCatching {
                            androidRunnerRaceUnconfirmedFinishStore(this)
                                .forget(row.sessionRef)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null role falls back to VOLUNTEER, although loadRole only calls this when a role is
     * present.
     */
    private fun confirmed(
        role: StaffRoleSummary,
        displayName: String?
    ): StaffFieldRoleState.Confirmed = StaffFieldRoleState.Confirmed(
        role = role.role ?: StaffRoleClass.VOLUNTEER,
        canUseRadio = role.canUseRadio,
        staffLoginId = claimedLoginId,
        displayName = displayName,
        duty = duty()
    )

    /**
     * nowMs is taken on each call, so every ticker call reflects the current time.
     */
    private fun duty(): StaffDutyPresentation = StaffDutyPresentationPolicy.present(
        phase = dutyPhase,
        block = dutyBlock,
        session = dutySessionMaterial,
        metrics = dutyMetricsMaterial,
        battery = batteryMaterial,
        nowMs = System.currentTimeMillis(),
        justFinished = dutyJustFinished
    )

    /** Reloads the stored duty session and metrics on the calling thread. */
    private fun reloadDutyMaterials() {
        // Runs on the UI thread, including the store lookup and load; a failure gives a null
        // session.
        dutySessionMaterial = runCatching { dutyStore()?.load() }.getOrNull()
        dutyMetricsMaterial = readDutyMetrics()
    }

    /** Reloads duty materials on the worker and applies them on the UI thread; skipped once the worker is shut down. */
    private fun queueDutyMaterials() {
        // Skipped once the worker is shut down, and execute is wrapped in case shutdown happens in
        // between.
        if (worker.isShutdown) return
        runCatching {
            worker.execute {
                val local = runCatching { dutyStore()?.load() }.getOrNull()
                val metrics = readDutyMetrics()
                // The values are only assigned here; the next tick's panel.tick or the next render
                // shows them.
                runOnUiThread {
                    dutySessionMaterial = local
                    dutyMetricsMaterial = metrics
                }
            }
        }
    }

    private fun readDutyMetrics(): RunnerRaceMetricsSnapshot? {
        // Metrics are read only while the runtime binding is on duty for this event; otherwise the
        // result is null.
        val binding = runCatching { androidRunnerLocationRuntimeStore(this).load() }.getOrNull()
            ?.takeIf { StaffDutyPresentationPolicy.onDuty(it, eventId) }
        return binding?.let { runCatching { androidRunnerRaceMetricsStore(this, it).load() }.getOrNull() }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun dutyStore(): StaffDutySessionStore? {
        dutyStoreCache?.let { return it }
        val lease = lease() ?: return null
        // A null store is not cached, so later calls try again.
        return androidStaffDutySessionStore(this, lease.accountRef, eventId)?.also {
            dutyStoreCache = it
        }
    }

    /** Sticky broadcast read: a local query, not a receiver. */
    private fun readBattery(): StaffDutyBatterySnapshot {
        val battery = runCatching {
            // With a null receiver, registerReceiver returns the last sticky battery intent and
            // registers nothing.
            registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // For example, level 45 and scale 50 give 90; a negative level or a non-positive scale
        // gives null.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else null
        // A full battery counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val powerSave = getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        return StaffDutyBatterySnapshot(percent, charging, powerSave)
    }

    private fun lease(): AccountSessionLease? {
        val store = androidAccountCredentialStore(this)
        // A credential that fails to load or has expired gives no lease.
        val credential = runCatching { store.load() }.getOrNull() ?: return null
        if (credential.expiresAtMs <= System.currentTimeMillis()) return null
        val authority = RaceVibeAccountSessionAuthority.instance
        // Activates the authority only when it has no lease; the lease is returned only if it
        // matches this credential's account and epoch, so a different active session yields null.
        if (authority.lease() == null) authority.activate(credential)
        return authority.lease()?.takeIf {
            it == AccountSessionLease(credential.accountRef, credential.sessionEpoch)
        }
    }

    private fun render() {
        val nextState = when (val current = state) {
            is StaffFieldRoleState.Confirmed -> current.copy(duty = duty())
            else -> current
        }
        state = nextState
        // The staff tab is marked only once the role is confirmed.
        val onSurface = nextState is StaffFieldRoleState.Confirmed
        val activeTab = AppShellTab.STAFF.takeIf { onSurface }
        // Staff credentials and the selected staff tab are shown only for a Confirmed role.
        bottomChrome.bind(
            selected = activeTab,
            onSelect = ::openShellTab,
            hasStaffCredential = onSurface
        )
        panel.bind(
            StaffFieldRoleView.Model(
                state = nextState,
                busy = busy,
                locationPermissionState = locationPermission.state(this)
            )
        )
    }

    companion object {
        /**
         * Request codes for the two runtime permission prompts; onRequestPermissionsResult does
         * not tell them apart.
         */
        private const val ForegroundLocationRequest = 4401
        private const val NotificationRequest = 4402
        private const val ExtraEventId = "com.privitec.racevibe.extra.FIELD_ROLE_EVENT_ID"
        private const val ExtraEventName = "com.privitec.racevibe.extra.FIELD_ROLE_EVENT_NAME"
        /**
         * At one tick per second, the battery sample and the material reload both fall on every
         * fifth second, on the same tick.
         */
        private const val BatterySampleTicks = 5L
        private const val MaterialReloadTicks = 5L
        private const val MaximumHandoffRetries = 3

        /** Builds the intent that opens this screen for an event; the role itself is loaded from the server. */
        fun intent(context: Context, eventId: String, eventName: String): Intent =
            Intent(context, StaffFieldRoleActivity::class.java)
                .putExtra(ExtraEventId, eventId)
                .putExtra(ExtraEventName, eventName)
    }

    /**
     * Applies service lifecycle results for this event only: completion ends duty, an incomplete final
     * drain keeps duty on, an active session resumes it, and anything else blocks the start.
     */
    private val lifecycleResults = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ignores other actions and results for other events.
            if (intent?.action != "com.privitec.racevibe.action.RUNNER_LOCATION_LIFECYCLE_RESULT" ||
                intent.getStringExtra("event_id") != eventId
            ) return
            when (
                RunnerServiceLifecycleOutcome.fromWire(
                    intent.getStringExtra("outcome")
                )
            ) {
                RunnerServiceLifecycleOutcome.COMPLETED -> {
                    dutyPhase = StaffDutyPhase.IDLE
                    dutyBlock = null
                    // Lets the duty presentation show the just-finished state until the next start
                    // clears it.
                    dutyJustFinished = true
                    // Clear the stored duty session; a failed clear is ignored.
                    runCatching { dutyStore()?.clear() }
                    dutySessionMaterial = null
                    dutyMetricsMaterial = null
                }
                RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE -> {
                    // Duty stays on until the final drain completes.
                    dutyPhase = StaffDutyPhase.ON_DUTY
                    dutyBlock = StaffDutyBlock.FINAL_DRAIN_INCOMPLETE
                }
                RunnerServiceLifecycleOutcome.ACTIVE_RESUMABLE -> {
                    dutyPhase = StaffDutyPhase.ON_DUTY
                    dutyBlock = null
                }
                else -> {
                    dutyPhase = StaffDutyPhase.IDLE
                    dutyBlock = StaffDutyBlock.START_UNAVAILABLE
                }
            }
            render()
        }
    }

    /**
     * Duty display loop. Every second the panel ticks; every [BatterySampleTicks] the battery is
     * sampled, and every [MaterialReloadTicks] a reload of the stored duty materials is queued on the worker.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // For example, ticks 5 and 10 both sample the battery and queue a reload; ticks 1 to 4
            // only tick the panel.
            tickCount += 1L
            if (tickCount % BatterySampleTicks == 0L) {
                batteryMaterial = readBattery()
            }
            if (tickCount % MaterialReloadTicks == 0L) queueDutyMaterials()
            // Updates the panel with a fresh presentation without a full render.
            panel.tick(duty())
            main.postDelayed(this, 1_000L)
        }
    }
}
