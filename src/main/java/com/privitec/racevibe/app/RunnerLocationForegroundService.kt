/*
 * Runs GPS tracking as a foreground service. A start command checks the stored binding and the
 * session lease, opens that binding's encrypted outbox and metrics, then requests GPS updates that
 * append samples to the outbox. Uploads are triggered both by new samples and by a fixed-delay
 * ticker. They run one at a time on a single worker thread, which also runs the finish flow, so
 * drains and finishes never overlap. When nothing is uploaded, a heartbeat reports liveness
 * instead. Finish is driven by a persisted finish marker and retried on a schedule; results go out
 * as package-local broadcasts.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Builds the session lease from the binding's account and epoch; every lease check in this service
 * uses this pair.
 */
private fun accountLease(binding: RunnerLocationOutboxBinding) =
    AccountSessionLease(binding.accountRef, binding.sessionEpoch)

/**
 * Each command re-reads the binding from the runtime store rather than from the intent. One
 * binding is active per instance, and switching to another purges the old one first.
 */
class RunnerLocationForegroundService : Service(), LocationListener {
    // Single thread: drain uploads, heartbeats and finish attempts queue here and run strictly one
    // after another; onDestroy interrupts it.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // Schedules the periodic drain ticks and the delayed finish retries, off the main thread.
    private val ticker = Executors.newSingleThreadScheduledExecutor()
    // Counts finish retries for the retry schedule; it is reset to zero by each start command that
    // is not resuming a finish.
    private val finishRetryAttempt = AtomicInteger(0)
    // Resolved on every access, so each lease check goes through the current shared authority
    // instance.
    private val sessionAuthority: AccountSessionAuthority
        get() = RaceVibeAccountSessionAuthority.instance
    // Assigned in onCreate; any use before that throws.
    private lateinit var runtimeStore: RunnerLocationRuntimeStore
    private lateinit var finishGate: RunnerFinishWorkGate
    // Makes sure at most one drain task is queued or running; the task's outer finally clears it.
    private val draining = AtomicBoolean(false)
    // Volatile because the worker and ticker threads read it to detect a replaced or stopped
    // binding.
    @Volatile private var binding: RunnerLocationOutboxBinding? = null
    // Duty mode is detected only by the courseId "STAFF". It switches the notification text and
    // skips the start index and finish summary.
    private val onDuty: Boolean get() = binding?.courseId == "STAFF"
    // Replaced with the new binding's outbox when the binding changes, and null after a stop.
    private var outbox: EncryptedRunnerLocationOutbox? = null
    private var raceMetrics: RunnerRaceMetricsStore? = null
    // These hold defaults until the start command reads the checkpoint's session receipt and sets
    // the cadence.
    private var sampleAfterMs: Long = RunnerForegroundLocationPolicy.SampleAfterMs
    private var uploadAfterMs: Long = RunnerForegroundLocationPolicy.UploadAfterMs
    // Wall-clock time of the last appended sample; locationIsAvailable compares it against
    // uploadAfterMs.
    @Volatile private var lastAcceptedSampleAtMs: Long? = null
    // Set only for INVALID_SAMPLE failures; it feeds the ACCURACY_REJECTED absence reason.
    @Volatile private var lastRejectedSampleAtMs: Long? = null
    // Stamped when a drain task is submitted, not when it ends, so the due check spaces out
    // attempts.
    @Volatile private var lastUploadAttemptAtMs: Long? = null
    private var locationManager: LocationManager? = null
    private var drainTicket: ScheduledFuture<*>? = null
    @Volatile private var finishRetryTicket: ScheduledFuture<*>? = null
    // Time of the first finish request; later requests keep it. It freezes the notification clock
    // and becomes the summary's finish time.
    private var finishRequestedAtMs: Long? = null

    // Stores are created here, not in field initializers, because the service context is not
    // attached before onCreate.
    override fun onCreate() {
        super.onCreate()
        runtimeStore = androidRunnerLocationRuntimeStore(this)
        finishGate = RunnerFinishWorkGate()
    }

    // Each command passes the same gates in order: abort, binding and permission, session lease,
    // binding switch, scope record, foreground start, stores, cadence, then either finishing or
    // collecting. Every path returns START_NOT_STICKY, so the system does not recreate the service
    // after it is killed.
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Logs the action before any gate, so rejected commands still leave a RECEIVED record.
        RunnerRaceDiagnostics.serviceCommand(
            action = when (intent?.action) {
                ActionStart -> "START"
                ActionFinishConfirmed -> "FINISH_CONFIRMED"
                ActionAbortBoundary -> "ABORT_BOUNDARY"
                else -> "NONE"
            },
            accepted = true,
            gate = "RECEIVED",
        )
        // Abort skips every other gate and stops with whatever binding stopAndPurge can resolve.
        if (intent?.action == ActionAbortBoundary) {
            stopAndPurge()
            return START_NOT_STICKY
        }
        // The binding to track comes from the runtime store, not from the intent.
        val current =
            runtimeStore.load()
        if (current == null ||
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            RunnerRaceDiagnostics.serviceCommand(
                action = "ANY",
                accepted = false,
                gate = if (current == null) "NO_RUNTIME_BINDING" else "LOCATION_PERMISSION_MISSING",
            )
            // Passing the possibly null binding lets stopAndPurge fall back to its own lookup.
            stopAndPurge(current)
            return START_NOT_STICKY
        }
        // The block only returns true, so any other result is treated as an inactive lease.
        if (sessionAuthority
                .withActive(accountLease(current), androidAccountCredentialStore(this)) {
                    // binding 을 바꾸기 전에 세션 lease 가 살아 있는지 확인한다.
                    true
                } != true
        ) {
            RunnerRaceDiagnostics.serviceCommand("ANY", false, "SESSION_LEASE_INACTIVE")
            // Revocation also stops and purges this binding through stopAndPurgeExact.
            authorizationRejected(current)
            return START_NOT_STICKY
        }
        // A different earlier binding's outbox, metrics and checkpoint must be purged before
        // switching. If that fails, the old binding is stopped exactly and the new one is not
        // started.
        val previous = binding
        if (previous != null && previous != current) {
            val purged = runCatching { purgeScopedArtifacts(previous) }.isSuccess
            if (!purged) {
                runCatching { stopAndPurgeExact(previous) }
                return START_NOT_STICKY
            }
            // Dropping the cached handles forces the new binding's stores to be opened below.
            outbox = null
            raceMetrics = null
        }
        // Assigned before the steps that can fail, so stopAndPurgeExact sees this binding as owned
        // and actually stops the service.
        binding = current
        try {
            // Recording the binding in the scope registry lets abortForAccountBoundary find and
            // purge it later.
            androidRunnerTrackingScopeRegistry(this).record(current)
        } catch (_: RunnerLocationOutboxException) {
            stopAndPurge(current)
            return START_NOT_STICKY
        }
        // The channel must exist before startForeground posts the notification.
        ensureChannel()
        try {
            // startForeground throws when the system refuses a foreground start; that is reported
            // as a terminal failure.
            startLocationForeground(notification())
        } catch (_: RuntimeException) {
            RunnerRaceDiagnostics.serviceCommand("ANY", false, "FOREGROUND_START_REJECTED")
            sendLifecycleResult(
                current,
                RunnerServiceLifecycleOutcome.TERMINAL_FAILURE,
                "FOREGROUND_START_REJECTED",
                null,
            )
            stopAndPurge(current)
            return START_NOT_STICKY
        }
        // Opened only when no outbox is cached, so a repeated start for the same binding reuses
        // the open one.
        if (outbox == null) {
            outbox =
                try {
                    androidRunnerLocationOutbox(this, current)
                } catch (_: RunnerLocationOutboxException) {
                    stopAndPurge(current)
                    return START_NOT_STICKY
                }
        }
        // Metrics are optional: a failure to open them leaves null, and every metrics call is
        // null-safe.
        if (raceMetrics == null) {
            raceMetrics =
                runCatching {
                    androidRunnerRaceMetricsStore(this, current)
                }.getOrNull()
        }
        // Re-records the stored state (WAITING_FOR_FIX when there is none) with the current
        // pending count, which refreshes the snapshot without changing its state.
        runCatching {
            raceMetrics?.let { metrics ->
                val previousState = metrics.load()?.trackingState ?: RunnerRaceTrackingState.WAITING_FOR_FIX
                metrics.recordState(
                    previousState,
                    outbox?.summary()?.pendingSampleCount ?: 0,
                    System.currentTimeMillis(),
                )
            }
        }
        // 체크포인트의 세션 영수증으로 샘플·업로드 주기를 정한다.
        val checkpoint =
            runCatching {
                androidRunnerTrackingCheckpointStore(
                    this,
                    current.accountRef,
                    current.sessionEpoch,
                    current.eventId,
                    current.courseId,
                ).load()
            }.getOrNull()
        // The pair's first value is the GPS sample interval. The second is the upload interval,
        // also used as the freshness window in locationIsAvailable. A missing checkpoint or
        // receipt is passed as null.
        val cadence = RunnerForegroundLocationPolicy.cadence(checkpoint?.sessionReceipt)
        sampleAfterMs = cadence.first
        uploadAfterMs = cadence.second
        // The finish marker is checked on every start command, whatever the action, so any start
        // while a finish is pending resumes finishing instead of collecting.
        if (androidRunnerFinishIntentStore(this).pending(current)) {
            // 완주 의사가 남아 있으면 수집을 멈추고 완주 처리로 넘어간다.
            locationManager?.removeUpdates(this)
            // Cancels the pending retry and drain ticks so that only the finish work touches the
            // outbox.
            cancelFinishRetry()
            cancelDrainTicker()
            enqueueFinish(current)
            return START_NOT_STICKY
        }
        // 완주 대기 중이 아니면 재시도 횟수를 초기화한다.
        cancelFinishRetry()
        finishRetryAttempt.set(0)
        // 러닝 시작을 시작 색인에 기록한다.
        if (!onDuty) {
            // Start index failures are ignored; tracking goes on regardless.
            runCatching {
                androidRunnerRaceStartIndexStore(this, current.accountRef, current.eventId)
                    .record(current.sessionRef, current.startedAtMs)
            }
        }
        // Called last, after the cadence is set, because it registers with sampleAfterMs and
        // starts the drain ticker with uploadAfterMs.
        requestUpdates()
        return START_NOT_STICKY
    }

    // Runs on the main looper. Samples are appended only while the lease is active, and an
    // inactive lease revokes the session. The append and metrics run inside the lease block; the
    // notification and drain check run after it.
    override fun onLocationChanged(location: Location) {
        // Samples that arrive before the outbox is open, or after a stop, are dropped.
        val queue = outbox ?: return
        val current = binding ?: return
        try {
            if (sessionAuthority.withActive(
                    accountLease(current),
                    androidAccountCredentialStore(this),
                ) {
                    // Uses the fix time when it is positive, otherwise wall-clock time.
                    val sampledAtMs = location.time.takeIf { it > 0 } ?: System.currentTimeMillis()
                    val sample =
                        RunnerLocationSampleInput(
                            timestampMs = sampledAtMs,
                            latitude = location.latitude,
                            longitude = location.longitude,
                            horizontalAccuracy = location.accuracy.toDouble(),
                        )
                    // Append failures surface as RunnerLocationOutboxException and are handled in
                    // the catch below.
                    queue.append(sample)
                    val summary = queue.summary()
                    // Set only after a successful append, so rejected samples never count as a
                    // fresh location.
                    lastAcceptedSampleAtMs = System.currentTimeMillis()
                    RunnerRaceDiagnostics.locationSample(true, null)
                    runCatching {
                        raceMetrics?.recordSample(sample, summary.pendingSampleCount, System.currentTimeMillis())
                    }
                    true
                } != true
            ) {
                authorizationRejected(current)
                return
            }
            updateNotification()
            // A new sample starts an upload only if the upload interval has elapsed.
            drainIfDue(queue, RunnerDrainSource.LOCATION)
        } catch (exc: RunnerLocationOutboxException) {
            // Only invalid samples set the rejection time; other outbox failures just mark the
            // state DEGRADED.
            if (exc.failure == RunnerLocationOutboxFailure.INVALID_SAMPLE) {
                lastRejectedSampleAtMs = System.currentTimeMillis()
            }
            RunnerRaceDiagnostics.locationSample(false, exc.failure.javaClass.simpleName)
            runCatching {
                raceMetrics?.recordState(
                    RunnerRaceTrackingState.DEGRADED,
                    queue.summary().pendingSampleCount,
                    System.currentTimeMillis(),
                )
            }
            updateNotification()
        }
    }

    @Deprecated("Deprecated by Android LocationListener")
    override fun onStatusChanged(
        provider: String?,
        status: Int,
        extras: Bundle?,
    ) = Unit

    // GPS coming back sets the metrics to WAITING_FOR_FIX until the next sample is appended.
    override fun onProviderEnabled(provider: String) {
        runCatching {
            raceMetrics?.recordState(
                RunnerRaceTrackingState.WAITING_FOR_FIX,
                outbox?.summary()?.pendingSampleCount ?: 0,
                System.currentTimeMillis(),
            )
        }
    }

    // GPS turned off marks the metrics DEGRADED; samples already in the outbox are kept.
    override fun onProviderDisabled(provider: String) {
        runCatching {
            raceMetrics?.recordState(
                RunnerRaceTrackingState.DEGRADED,
                outbox?.summary()?.pendingSampleCount ?: 0,
                System.currentTimeMillis(),
            )
        }
    }

    // Stops updates and both timers. shutdownNow interrupts a running drain or finish task and
    // discards queued ones.
    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        cancelFinishRetry()
        cancelDrainTicker()
        ticker.shutdownNow()
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // Used before terminal failures so that the metrics show ERROR.
    private fun recordErrorState() {
        runCatching {
            raceMetrics?.recordState(
                RunnerRaceTrackingState.ERROR,
                outbox?.summary()?.pendingSampleCount ?: 0,
                System.currentTimeMillis(),
            )
        }
    }

    // Every failure here is terminal: it records ERROR, broadcasts TERMINAL_FAILURE with a
    // specific detail, then stops and purges the binding.
    private fun requestUpdates() {
        val manager =
            getSystemService(LocationManager::class.java)
                ?: run {
                    recordErrorState()
                    binding?.let {
                        sendLifecycleResult(
                            it,
                            RunnerServiceLifecycleOutcome.TERMINAL_FAILURE,
                            "LOCATION_MANAGER_UNAVAILABLE",
                            null,
                        )
                    }
                    stopAndPurge(binding)
                    return
                }
        locationManager = manager
        // Clears any earlier registration so the request below applies the current sampleAfterMs.
        manager.removeUpdates(this)
        // 런타임 위치 권한이 취소됐으면 종료한다.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            recordErrorState()
            binding?.let {
                sendLifecycleResult(
                    it,
                    RunnerServiceLifecycleOutcome.TERMINAL_FAILURE,
                    "LOCATION_PERMISSION_REJECTED",
                    null,
                )
            }
            stopAndPurge(binding)
            return
        }
        try {
            // GPS only, with sampleAfterMs as the minimum interval and zero minimum distance;
            // callbacks arrive on the main looper.
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                sampleAfterMs,
                0f,
                this,
                Looper.getMainLooper(),
            )
            RunnerRaceDiagnostics.locationUpdatesRequested(LocationManager.GPS_PROVIDER)
            // The drain ticker starts only after the update request is accepted.
            startDrainTicker()
        } catch (_: RuntimeException) {
            recordErrorState()
            binding?.let {
                sendLifecycleResult(
                    it,
                    RunnerServiceLifecycleOutcome.TERMINAL_FAILURE,
                    "LOCATION_REQUEST_REJECTED",
                    null,
                )
            }
            stopAndPurge(binding)
            return
        }
    }

    // 좌표 대신 생사 신호를 보내고, 응답으로 서버 측 종료를 따라간다.
    private fun sendHeartbeat(
        currentBinding: RunnerLocationOutboxBinding,
        queue: EncryptedRunnerLocationOutbox,
    ) {
        // Returns silently when the origin does not parse.
        val origin = ServiceOrigin.parse("https://auth.tracking-service.example", false)
        if (origin == null) return
        val service = RaceVibeRemoteService(origin)
        // Cheer delivery is optional. If its runtime cannot be built, acks are empty and no drop
        // key is sent.
        val cheerDelivery =
            runCatching {
                RunnerCheerDeliveryRuntime(
                    this,
                    RunnerCheerInboxBinding(currentBinding.accountRef, currentBinding.eventId),
                    service,
                )
            }.getOrNull()
        // The pending count falls back to 0 when the outbox summary fails.
        val pending = runCatching { queue.summary().pendingSampleCount }.getOrDefault(0)
        val locationAvailable = locationIsAvailable()
        // 응원 도착 확인: 보관 대기 ref 는 stored, 읽힌 응원은 opened.
        val cheerAck =
            RunnerCheerDeliveryAckContract.receipts(
                cheerDelivery?.pendingStoredRefs().orEmpty(),
                cheerDelivery?.readRefs().orEmpty(),
                System.currentTimeMillis(),
            )
        // A fresh request id keys both the heartbeat and its cheer ack envelope.
        val requestId = RunnerTrackingHeartbeatContract.newRequestId()
        val cheerAckBlock = RunnerCheerDeliveryAckContract.envelope(requestId, cheerAck)
        try {
            // The result is ignored, so an inactive lease simply skips the heartbeat.
            sessionAuthority.withActive(
                accountLease(currentBinding),
                androidAccountCredentialStore(this),
            ) { credential ->
                val ack =
                    service.heartbeat(
                        eventId = currentBinding.eventId,
                        sessionRef = currentBinding.sessionRef,
                        clientRequestId = requestId,
                        observedAtMs = System.currentTimeMillis(),
                        locationAvailable = locationAvailable,
                        absenceReason = if (locationAvailable) null else locationAbsenceReason(),
                        pendingSampleCount = pending,
                        token = credential.token,
                        runnerDropKey = cheerDelivery?.dropKey(credential.token),
                        deliveryAck = cheerAckBlock,
                        courseId = currentBinding.courseId,
                    )
                // Stored cheer refs are cleared only after the server answers, so an unanswered
                // heartbeat sends them again next time.
                if (ack != null && cheerDelivery?.ingest(ack.deliveryManifest) == true) {
                    announceCheerDelivered()
                }
                if (ack != null) {
                    cheerDelivery?.clearPendingDelivered(cheerAck.filter { it.action == RunnerCheerAckAction.STORED }.map { it.cheerRef })
                    RunnerRaceDiagnostics.cheerAck("HEARTBEAT", cheerAck.count { it.action == RunnerCheerAckAction.STORED }, cheerAck.count { it.action == RunnerCheerAckAction.OPENED })
                }
                true
            }
        } catch (heartbeat: RunnerTrackingHeartbeatException) {
            // SESSION_NOT_ACTIVE means the server has already closed the session, which is handled
            // as a completion. INVALID_SESSION revokes the session, and ABSORB leaves tracking
            // running. Other exceptions propagate to the caller's runCatching.
            when (heartbeat.disposition) {
                RunnerTrackingHeartbeatDisposition.SESSION_NOT_ACTIVE -> followServerFinished(currentBinding)
                RunnerTrackingHeartbeatDisposition.INVALID_SESSION -> authorizationRejected(currentBinding)
                RunnerTrackingHeartbeatDisposition.ABSORB -> Unit
            }
        }
    }

    // True only when a sample was accepted within uploadAfterMs. For example, with uploadAfterMs
    // at 30000, a sample 20 s old counts and one 40 s old does not; with no sample at all the
    // result is false.
    private fun locationIsAvailable(): Boolean =
        lastAcceptedSampleAtMs
            ?.let { System.currentTimeMillis() - it <= uploadAfterMs } == true

    // Checks in priority order: permission, GPS provider off, samples seen only as rejected, then
    // NO_FIX whenever a manager exists. A null or failed provider query skips SERVICES_DISABLED.
    private fun locationAbsenceReason(): RunnerLocationAbsenceReason {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return RunnerLocationAbsenceReason.PERMISSION_DENIED
        }
        val providerEnabled =
            runCatching {
                locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }.getOrNull()
        return when {
            providerEnabled == false -> RunnerLocationAbsenceReason.SERVICES_DISABLED
            lastRejectedSampleAtMs != null && lastAcceptedSampleAtMs == null ->
                RunnerLocationAbsenceReason.ACCURACY_REJECTED
            locationManager != null -> RunnerLocationAbsenceReason.NO_FIX
            else -> RunnerLocationAbsenceReason.UNKNOWN
        }
    }

    // Cancels the previous ticker first so that repeated starts keep a single schedule. The first
    // tick comes one uploadAfterMs after start. Exceptions are caught inside the task because a
    // scheduled task that throws is never run again.
    private fun startDrainTicker() {
        cancelDrainTicker()
        drainTicket =
            ticker.scheduleWithFixedDelay(
                {
                    val queue = outbox ?: return@scheduleWithFixedDelay
                    runCatching { drainIfDue(queue, RunnerDrainSource.TIMER) }
                },
                uploadAfterMs,
                uploadAfterMs,
                TimeUnit.MILLISECONDS,
            )
    }

    private fun cancelDrainTicker() {
        // Cancels without interrupting, so a tick already running completes.
        drainTicket?.cancel(false)
        drainTicket = null
    }

    // Each arm increments the attempt and asks the schedule for its delay. A null delay means the
    // retry budget is spent: it is logged as -1 and nothing is scheduled.
    private fun armFinishRetry(currentBinding: RunnerLocationOutboxBinding) {
        cancelFinishRetry()
        val attempt = finishRetryAttempt.incrementAndGet()
        val delay = RunnerFinishRetrySchedule.delayMs(attempt)
        if (delay == null) {
            RunnerRaceDiagnostics.finishRetryArmed(attempt, -1L)
            return
        }
        RunnerRaceDiagnostics.finishRetryArmed(attempt, delay)
        // Scheduling throws once the ticker is shut down, and the ticket is then null.
        finishRetryTicket = runCatching {
            ticker.schedule(Runnable {
                // 서비스가 새 교대로 교대됐거나 이미 정지됐으면 낡은 재시도는 버린다.
                if (binding != currentBinding) return@Runnable
                runCatching { enqueueFinish(currentBinding) }
            }, delay, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    private fun cancelFinishRetry() {
        finishRetryTicket?.cancel(false)
        finishRetryTicket = null
    }

    // Called from the main looper on new samples and from the ticker thread. It throttles by the
    // last attempt time, allows one drain at a time, and hands the upload to the worker.
    private fun drainIfDue(
        queue: EncryptedRunnerLocationOutbox,
        source: RunnerDrainSource,
    ) {
        val now = System.currentTimeMillis()
        val retained = queue.summary().pendingSampleCount
        RunnerRaceDiagnostics.drainTick(source.name, retained)
        // shouldReachServer decides from the last attempt time, now and the interval; when it is
        // not due, nothing is queued.
        if (!RunnerForegroundLocationPolicy.shouldReachServer(
                lastUploadAttemptAtMs,
                now,
                uploadAfterMs,
            )
        ) {
            RunnerRaceDiagnostics.uploadSkipped("NOT_DUE", retained)
            return
        }
        // An empty outbox is only logged. The task still runs so that the heartbeat path covers
        // it.
        if (retained <= 0) RunnerRaceDiagnostics.uploadSkipped("NO_POINTS", retained)
        // A caller that loses the race returns; draining stays set until the worker task finishes.
        if (!draining.compareAndSet(false, true)) {
            RunnerRaceDiagnostics.uploadSkipped("ALREADY_DRAINING", retained)
            return
        }
        // Stamped before submission, so callers on other threads already see this attempt as
        // recent.
        lastUploadAttemptAtMs = now
        worker.execute {
            try {
                // The binding is read again on the worker because it may have been cleared since
                // submission.
                val currentBinding = binding
                if (currentBinding == null) {
                    RunnerRaceDiagnostics.uploadSkipped("NO_BINDING", retained)
                    return@execute
                }
                // The finally block uses these flags to decide whether a heartbeat replaces the
                // upload.
                var batchCommitted = false
                var skipHeartbeat = false
                try {
                    // No batch means nothing to upload. The return still runs the inner finally,
                    // which sends a heartbeat.
                    val lease =
                        queue.acquireBatch(battery())
                            ?: return@execute
                    runCatching {
                        raceMetrics?.recordState(
                            RunnerRaceTrackingState.SYNCING,
                            queue.summary().pendingSampleCount,
                            System.currentTimeMillis(),
                        )
                    }
                    // An unparsable origin records ERROR, and the acquired batch is neither
                    // uploaded nor acknowledged.
                    val origin = ServiceOrigin.parse("https://auth.tracking-service.example", false)
                    if (origin == null) {
                        runCatching {
                            raceMetrics
                                ?.recordState(
                                    RunnerRaceTrackingState.ERROR,
                                    queue.summary().pendingSampleCount,
                                    System.currentTimeMillis(),
                                )
                        }
                        return@execute
                    }
                    val service = RaceVibeRemoteService(origin)
                    val cheerDelivery =
                        runCatching {
                            RunnerCheerDeliveryRuntime(
                                this,
                                RunnerCheerInboxBinding(currentBinding.accountRef, currentBinding.eventId),
                                service,
                            )
                        }.getOrNull()
                    // 응원 도착 확인 = 보관+열람.
                    val cheerAck =
                        RunnerCheerDeliveryAckContract.receipts(
                            cheerDelivery?.pendingStoredRefs().orEmpty(),
                            cheerDelivery?.readRefs().orEmpty(),
                            System.currentTimeMillis(),
                        )
                    // The cheer ack envelope is keyed by the batch id and attached to the batch
                    // body, so acks travel with the upload.
                    val cheerAckBlock = RunnerCheerDeliveryAckContract.envelope(lease.batchId, cheerAck)
                    val committed =
                        sessionAuthority.withActive(
                            accountLease(currentBinding),
                            androidAccountCredentialStore(this),
                        ) { credential ->
                            val receipt =
                                service.upload(
                                    body = RunnerCheerDeliveryAckContract.attach(lease.body, cheerAckBlock),
                                    expectedPointCount = lease.pointCount,
                                    expectedThroughSequence = lease.lastSequence,
                                    token = credential.token,
                                    runnerDropKey = cheerDelivery?.dropKey(credential.token),
                                )
                            // Acknowledging with the receipt commits the batch locally. Cheer refs
                            // are cleared only after this, so a failed upload keeps them for the
                            // next attempt.
                            queue.acknowledge(lease, receipt)
                            batchCommitted = true
                            // 업로드가 확정된 뒤 보관 확인한 응원을 대기 목록에서 지운다.
                            cheerDelivery?.clearPendingDelivered(cheerAck.filter { it.action == RunnerCheerAckAction.STORED }.map { it.cheerRef })
                            RunnerRaceDiagnostics.cheerAck("UPLOAD", cheerAck.count { it.action == RunnerCheerAckAction.STORED }, cheerAck.count { it.action == RunnerCheerAckAction.OPENED })
                            if (cheerDelivery?.ingest(receipt.deliveryManifest) == true) {
                                announceCheerDelivered()
                            }
                            val summary = queue.summary()
                            // If recording the commit fails, metrics are marked ERROR, but the
                            // committed batch stays committed.
                            runCatching {
                                raceMetrics?.recordServerCommit(
                                    receipt,
                                    summary.pendingSampleCount,
                                    System.currentTimeMillis(),
                                )
                            }.onFailure {
                                runCatching {
                                    raceMetrics
                                        ?.recordState(
                                            RunnerRaceTrackingState.ERROR,
                                            summary.pendingSampleCount,
                                            System.currentTimeMillis(),
                                        )
                                }
                            }
                            updateNotification()
                            true
                        }
                    // A result other than true means the lease was inactive, so the session is
                    // revoked.
                    if (committed != true) authorizationRejected(currentBinding)
                } catch (exc: RunnerLocationOutboxException) {
                    // Revokes the session; the failure state below is still recorded.
                    if (exc.failure == RunnerLocationOutboxFailure.AUTHORIZATION_REJECTED) {
                        authorizationRejected(currentBinding)
                    }
                    if (exc.failure == RunnerLocationOutboxFailure.TRACKING_SESSION_NOT_ACTIVE) {
                        // 서버가 이미 종료한 세션이다 — 종료를 따라가고 생사 신호는 보내지 않는다.
                        skipHeartbeat = true
                        followServerFinished(currentBinding)
                    } else {
                        // Service unavailability and rejected responses mark samples as stored
                        // offline; any other outbox failure is an error.
                        val state =
                            when (exc.failure) {
                                RunnerLocationOutboxFailure.SERVICE_UNAVAILABLE,
                                RunnerLocationOutboxFailure.RESPONSE_REJECTED,
                                -> RunnerRaceTrackingState.OFFLINE_STORED
                                else -> RunnerRaceTrackingState.ERROR
                            }
                        runCatching {
                            raceMetrics?.recordState(
                                state,
                                queue.summary().pendingSampleCount,
                                System.currentTimeMillis(),
                            )
                        }
                    }
                } catch (_: Exception) {
                    // Any non-outbox exception records OFFLINE_STORED.
                    runCatching {
                        raceMetrics?.recordState(
                            RunnerRaceTrackingState.OFFLINE_STORED,
                            queue.summary().pendingSampleCount,
                            System.currentTimeMillis(),
                        )
                    }
                } finally {
                    if (!batchCommitted && !skipHeartbeat) {
                        // 보낼 좌표가 없거나 업로드가 실패해도 생사 신호는 보낸다.
                        runCatching { sendHeartbeat(currentBinding, queue) }
                    }
                }
            } finally {
                // Always released, even when the binding was missing or the task returned early.
                draining.set(false)
            }
        }
    }

    // Goes ahead only when finishGate.request returns true. The worker's finally reports the
    // attempt's result back to the gate through attemptFinished.
    private fun enqueueFinish(currentBinding: RunnerLocationOutboxBinding) {
        val work = finishGate.request()
        RunnerRaceDiagnostics.finishEnqueued(work, runCatching { outbox?.summary()?.pendingSampleCount }.getOrNull() ?: -1)
        if (!work) {
            return
        }
        // Only the first request sets the finish time, so retries do not move it.
        if (finishRequestedAtMs == null) finishRequestedAtMs = System.currentTimeMillis()
        runCatching {
            raceMetrics?.recordState(
                RunnerRaceTrackingState.FINISHING,
                outbox?.summary()?.pendingSampleCount ?: 0,
                System.currentTimeMillis(),
            )
        }
        // Runs on the same worker as drains, so it starts only after any queued drain completes.
        worker.execute {
            var completed = false
            // These are filled inside the lease block and read after it for diagnostics and the
            // outcome.
            var serverConfirmed = false
            var serverAcceptedThrough: Long? = null
            var finishFailureName: String? = null
            try {
                // The whole finish runs inside the lease, and a null phase means the lease was
                // inactive.
                val phase =
                    sessionAuthority.withActive(
                        accountLease(currentBinding),
                        androidAccountCredentialStore(this),
                    ) { credential ->
                        val queue = outbox ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
                        val origin =
                            ServiceOrigin.parse("https://auth.tracking-service.example", false)
                                ?: throw RunnerLocationOutboxException(
                                    RunnerLocationOutboxFailure.SERVICE_UNAVAILABLE,
                                )
                        val service = RaceVibeRemoteService(origin)
                        val checkpointStore =
                            androidRunnerTrackingCheckpointStore(
                                this,
                                currentBinding.accountRef,
                                currentBinding.sessionEpoch,
                                currentBinding.eventId,
                                currentBinding.courseId,
                            )
                        // The identity is built from the binding alone: eventId and courseId fill
                        // both the id and the label fields.
                        val identity =
                            RunnerIdentity(
                                eventId = currentBinding.eventId,
                                eventDisplayName = currentBinding.eventId,
                                courseId = currentBinding.courseId,
                                courseLabel = currentBinding.courseId,
                                bib = "VERIFIED",
                                verifiedAtMs = currentBinding.startedAtMs,
                                gearCatalog = null,
                            )
                        // The coordinator runs the finish through the drain adapter, which uploads
                        // with this credential's token and updates metrics on each commit.
                        val coordinator =
                            RunnerTrackingLifecycleCoordinator(
                                accountRef = currentBinding.accountRef,
                                sessionEpoch = currentBinding.sessionEpoch,
                                identity = identity,
                                service = service,
                                tokenProvider = { credential.token },
                                outbox =
                                    RunnerLocationDrainAdapter(
                                        outbox = queue,
                                        uploader = service,
                                        tokenProvider = { credential.token },
                                        batteryProvider = { battery() },
                                        onCommitted = { receipt, summary ->
                                            runCatching {
                                                raceMetrics?.recordServerCommit(
                                                    receipt,
                                                    summary.pendingSampleCount,
                                                    System.currentTimeMillis(),
                                                )
                                            }
                                        },
                                    ),
                                checkpointStore = checkpointStore,
                                settledSession = { sessionRef ->
                                    runCatching {
                                        // A session counts as settled only when the
                                        // unconfirmed-finish store says so; a read failure counts
                                        // as false.
                                        androidRunnerRaceUnconfirmedFinishStore(this).settled(sessionRef)
                                    }.getOrDefault(false)
                                },
                            )
                        // The coordinator's flags are read right after the call, while still
                        // inside the lease block.
                        val result = coordinator.finishAfterConfirmedHold()
                        serverConfirmed = coordinator.finishConfirmedByServer
                        serverAcceptedThrough = coordinator.lastServerAcceptedSequence
                        finishFailureName = coordinator.lastFinishFailureName
                        if (result == RunnerTrackingLifecyclePhase.COMPLETED && !serverConfirmed) {
                            // 로컬에서는 완료됐지만 서버가 아직 종료를 확인하지 않았다 — 미확정 완주로 기록한다.
                            recordUnconfirmedFinish(currentBinding, coordinator.currentCheckpoint())
                        }
                        result
                    }
                if (phase == null) {
                    authorizationRejected(currentBinding)
                } else {
                    // Only COMPLETED counts as completed; it drives the stop and purge in the
                    // finally block.
                    completed = phase == RunnerTrackingLifecyclePhase.COMPLETED
                    RunnerRaceDiagnostics.finishAttempt(
                        outcome = if (completed) "COMPLETED" else phaseName(phase),
                        serverConfirmed = serverConfirmed,
                        serverAcceptedSequence = serverAcceptedThrough,
                        failure = finishFailureName,
                        parity = parityName(phase, serverConfirmed),
                        pendingSamples = runCatching { outbox?.summary()?.pendingSampleCount }.getOrNull() ?: -1,
                    )
                    val invalidSession =
                        phase is RunnerTrackingLifecyclePhase.FAILED &&
                            phase.failure == RunnerTrackingLifecycleFailure.INVALID_SESSION
                    if (invalidSession) {
                        // 세션이 무효면 인증 거절로 처리한다.
                        authorizationRejected(currentBinding)
                    } else {
                        // COMPLETED maps to COMPLETED and ACTIVE to ACTIVE_RESUMABLE.
                        // FINAL_DRAIN_INCOMPLETE and every other phase map to
                        // FINAL_DRAIN_INCOMPLETE, which arms a retry.
                        val outcome =
                            when {
                                phase == RunnerTrackingLifecyclePhase.COMPLETED -> RunnerServiceLifecycleOutcome.COMPLETED
                                phase is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE ->
                                    RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE
                                phase == RunnerTrackingLifecyclePhase.ACTIVE -> RunnerServiceLifecycleOutcome.ACTIVE_RESUMABLE
                                else -> RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE
                            }
                        // The accepted sequence comes from the incomplete phase when present,
                        // otherwise from the outbox summary, and it may be null.
                        val through =
                            (phase as? RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE)
                                ?.acceptedThroughSequence
                                ?: runCatching { outbox?.summary()?.acceptedThroughSequence }.getOrNull()
                        sendLifecycleResult(
                            currentBinding,
                            outcome,
                            phase.toString(),
                            through,
                        )
                        if (outcome == RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE) {
                            armFinishRetry(currentBinding)
                        }
                    }
                }
            } catch (exc: Exception) {
                // Authorization rejection revokes the session. Any other exception is reported as
                // an incomplete drain, named by its exception class, and a retry is armed.
                if (exc is RunnerLocationOutboxException &&
                    exc.failure == RunnerLocationOutboxFailure.AUTHORIZATION_REJECTED
                ) {
                    authorizationRejected(currentBinding)
                } else {
                    sendLifecycleResult(
                        currentBinding,
                        RunnerServiceLifecycleOutcome.FINAL_DRAIN_INCOMPLETE,
                        exc.javaClass.simpleName,
                        runCatching { outbox?.summary()?.acceptedThroughSequence }.getOrNull(),
                    )
                    // 일시 장애로 보고 재시도 예산 안에서 완주를 다시 시도한다.
                    armFinishRetry(currentBinding)
                }
            } finally {
                // An attempt that did not complete leaves the service running with the finish
                // marker in place, so the next retry or start resumes it.
                if (!completed) {
                    RunnerRaceDiagnostics.serviceStopping("FINISH_NOT_COMPLETED_SERVICE_STAYS")
                }
                finishGate.attemptFinished(completed)
                // The summary is frozen before stopAndPurge because purging drops raceMetrics,
                // which the summary reads.
                if (completed) {
                    // 운영 근무(STAFF)에는 완주 요약을 만들지 않는다.
                    if (currentBinding.courseId != "STAFF") {
                        freezeFinishSummary(currentBinding)
                    }
                    stopAndPurge(currentBinding)
                } else {
                    updateNotification()
                }
            }
        }
    }

    // Builds a label for diagnostics. Incomplete phases embed the accepted sequence; for example,
    // 41 gives FINAL_DRAIN_INCOMPLETE_through_41.
    private fun phaseName(phase: RunnerTrackingLifecyclePhase): String =
        when (phase) {
            is RunnerTrackingLifecyclePhase.FAILED ->
                "FAILED_" +
                    phase.failure.javaClass.simpleName.ifBlank { "UNKNOWN" }
            is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE ->
                "FINAL_DRAIN_INCOMPLETE_through_${phase.acceptedThroughSequence}"
            RunnerTrackingLifecyclePhase.COMPLETED -> "COMPLETED"
            RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING -> "FINAL_DRAIN_PENDING"
            RunnerTrackingLifecyclePhase.ACTIVE -> "ACTIVE"
            RunnerTrackingLifecyclePhase.STARTING -> "STARTING"
            else -> "OTHER"
        }

    // A completed phase is SERVER_FINISHED only if the server confirmed it, otherwise
    // LOCAL_ONLY_SERVER_STILL_OPEN. Phases that are neither complete nor incomplete are
    // NOT_REACHED.
    private fun parityName(
        phase: RunnerTrackingLifecyclePhase,
        serverConfirmed: Boolean,
    ): String =
        when {
            phase is RunnerTrackingLifecyclePhase.FINAL_DRAIN_INCOMPLETE ->
                "final_drain_incomplete_through_${phase.acceptedThroughSequence}"
            phase == RunnerTrackingLifecyclePhase.COMPLETED ->
                if (serverConfirmed) "SERVER_FINISHED" else "LOCAL_ONLY_SERVER_STILL_OPEN"
            else -> "NOT_REACHED"
        }

    // 응원이 장치에 전달됐음을 앱 내부에 알린다.
    private fun announceCheerDelivered() {
        // Broadcast failures are ignored, so cheer handling cannot break an upload or a heartbeat.
        runCatching {
            sendBroadcast(
                Intent(ActionCheerDelivered).setPackage(packageName),
            )
        }
    }

    // Package-restricted broadcast that carries eventId, accountRef, sessionRef and sessionEpoch,
    // the same four fields acceptedBinding compares. A null accepted sequence is sent as -1.
    private fun sendLifecycleResult(
        binding: RunnerLocationOutboxBinding,
        outcome: RunnerServiceLifecycleOutcome,
        detail: String,
        acceptedThroughSequence: Long?,
    ) {
        sendBroadcast(
            Intent(ActionLifecycleResult)
                .setPackage(packageName)
                .putExtra(ExtraEventId, binding.eventId)
                .putExtra(ExtraAccountRef, binding.accountRef)
                .putExtra(ExtraSessionRef, binding.sessionRef)
                .putExtra(ExtraSessionEpoch, binding.sessionEpoch)
                .putExtra(ExtraOutcome, outcome.wire)
                .putExtra(ExtraAcceptedThroughSequence, acceptedThroughSequence ?: -1L)
                .putExtra(ExtraDetail, detail),
        )
    }

    // Revokes the lease, using stopAndPurgeExact as its purge step. If this runner is not the
    // lease owner, its scoped artifacts are still purged. The broadcast always follows, and its
    // detail marks a failed boundary.
    private fun authorizationRejected(currentBinding: RunnerLocationOutboxBinding) {
        val outcome =
            sessionAuthority.revokeAndPurge(
                accountLease(currentBinding),
                androidAccountCredentialStore(this),
            ) { stopAndPurgeExact(currentBinding) }
        if (outcome == AccountSessionAuthority.RevokeOutcome.NOT_OWNER) {
            // 세션 소유자가 아니어도 이 러너의 남은 위치·체크포인트 잔재는 지운다.
            runCatching { purgeScopedArtifacts(currentBinding) }
        }
        sendLifecycleResult(
            currentBinding,
            RunnerServiceLifecycleOutcome.AUTHORIZATION_REJECTED,
            if (outcome == AccountSessionAuthority.RevokeOutcome.BOUNDARY_FAILED)
                "AUTHORIZATION_REJECTED_BOUNDARY_FAILED"
            else
                "AUTHORIZATION_REJECTED",
            null,
        )
    }

    // Purges the artifacts, and clears the runtime entry and finish marker only where they match
    // expected. It stops the service only if this instance is idle or running that same binding,
    // and throws STORAGE_UNAVAILABLE when the cleanup policy reports failure.
    private fun stopAndPurgeExact(expected: RunnerLocationOutboxBinding) {
        // Captured before cleanup, so ownership reflects the binding at entry.
        val current = binding == null || binding == expected
        val purged =
            RunnerExactServiceCleanupPolicy.cleanup(
                purgeScoped = { purgeScopedArtifacts(expected) },
                clearRuntimeIfMatches = { runtimeStore.clearIfMatches(expected) },
                clearFinishIfMatches = {
                    androidRunnerFinishIntentStore(this).clearIfPending(expected)
                },
                stopOwnedService = {
                    if (current) {
                        locationManager?.removeUpdates(this)
                        cancelFinishRetry()
                        cancelDrainTicker()
                        binding = null
                        outbox = null
                        raceMetrics = null
                        // Removes the notification along with the foreground state.
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                },
            )
        if (!purged) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
    }

    // 완주 요약을 현재 지표로 고정해 저장한다.
    private fun freezeFinishSummary(value: RunnerLocationOutboxBinding) {
        // Does nothing without a metrics snapshot, and every failure is swallowed. finishedAtMs
        // prefers the first finish request time over the current time.
        runCatching {
            val snapshot = raceMetrics?.load() ?: return@runCatching
            val summary =
                RunnerRaceFinishSummary(
                    eventId = value.eventId,
                    courseId = value.courseId,
                    startedAtMs = value.startedAtMs,
                    finishedAtMs = finishRequestedAtMs ?: System.currentTimeMillis(),
                    distanceMeters = snapshot.distanceMeters,
                    pendingSampleCount = runCatching { outbox?.summary()?.pendingSampleCount }.getOrNull() ?: 0,
                    sessionRef = value.sessionRef,
                )
            // 유효하지 않은 요약은 저장하지 않는다.
            if (RunnerRaceFinishSummaryStore.valid(summary)) {
                androidRunnerRaceFinishSummaryStore(this, value.accountRef, value.eventId, value.courseId)
                    .save(summary)
            }
            // 러닝 시작을 시작 색인에 기록한다.
            androidRunnerRaceStartIndexStore(this, value.accountRef, value.eventId)
                .record(value.sessionRef, value.startedAtMs)
        }
    }

    // 서버 종료 확인이 없는 완주를 미확정 완주로 기록한다.
    private fun recordUnconfirmedFinish(
        value: RunnerLocationOutboxBinding,
        checkpoint: RunnerTrackingLifecycleCheckpoint,
    ) {
        // Records nothing unless the checkpoint has a session receipt, a finish request id and an
        // expected final sequence. sessionRef and start time come from the receipt, not from the
        // binding.
        runCatching {
            val receipt = checkpoint.sessionReceipt ?: return@runCatching
            val request = checkpoint.finishRequestId ?: return@runCatching
            val finalSequence = checkpoint.expectedFinalSequence ?: return@runCatching
            androidRunnerRaceUnconfirmedFinishStore(this).record(
                RunnerRaceUnconfirmedFinish(
                    eventId = value.eventId,
                    courseId = value.courseId,
                    sessionRef = receipt.sessionRef,
                    finishRequestId = request,
                    expectedFinalSequence = finalSequence,
                    startedAtMs = receipt.startedAtMs,
                ),
            )
        }
    }

    // 서버가 이미 종료한 세션: 완주 요약을 고정하고 서비스를 정리한 뒤 결과를 알린다.
    private fun followServerFinished(value: RunnerLocationOutboxBinding) {
        // Mirrors the local finish without contacting the server: it sets the finish time, marks
        // FINISHING, freezes the summary unless on duty, stops, then broadcasts COMPLETED with no
        // accepted sequence.
        if (finishRequestedAtMs == null) finishRequestedAtMs = System.currentTimeMillis()
        runCatching {
            raceMetrics?.recordState(
                RunnerRaceTrackingState.FINISHING,
                outbox?.summary()?.pendingSampleCount ?: 0,
                System.currentTimeMillis(),
            )
        }
        if (value.courseId != "STAFF") {
            freezeFinishSummary(value)
        }
        runCatching { stopAndPurge(value) }
        sendLifecycleResult(
            value,
            RunnerServiceLifecycleOutcome.COMPLETED,
            "SERVER_ALREADY_FINISHED",
            null,
        )
    }

    // All three purges are attempted even if one fails. Any failure throws STORAGE_UNAVAILABLE
    // before the race checkpoint and registry entry are touched, so the registry keeps the binding
    // for a later sweep.
    private fun purgeScopedArtifacts(value: RunnerLocationOutboxBinding) {
        val purgedOutbox = runCatching { purgeAndroidRunnerLocationOutbox(this, value) }.isSuccess
        val purgedMetrics = runCatching { purgeAndroidRunnerRaceMetrics(this, value) }.isSuccess
        val purgedCheckpoint =
            runCatching {
                androidRunnerTrackingCheckpointStore(
                    this,
                    value.accountRef,
                    value.sessionEpoch,
                    value.eventId,
                    value.courseId,
                ).clear()
            }.isSuccess
        if (!purgedOutbox || !purgedMetrics || !purgedCheckpoint) {
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        }
        // 레이스 체크포인트 저장소도 비운다(실패는 무시한다).
        runCatching { androidRunnerRaceCheckpointStore(this).clear() }
        // The registry entry is removed last, and only after the scoped purges succeeded.
        androidRunnerTrackingScopeRegistry(this).remove(value)
    }

    // Reads the sticky battery broadcast; passing a null receiver registers nothing. Charging is
    // null only when no battery intent exists, and lowPowerMode is null without a PowerManager.
    private fun battery(): RunnerBatterySnapshot {
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // For example, level 45 with scale 50 gives 90; a missing level or scale gives 0.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else 0
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging =
            status?.let {
                it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
            }
        return RunnerBatterySnapshot(
            percent = percent,
            charging = charging,
            lowPowerMode = getSystemService(PowerManager::class.java)?.isPowerSaveMode,
            measuredAtMs = System.currentTimeMillis(),
        )
    }

    // On Q and later the location foreground service type is passed explicitly.
    private fun startLocationForeground(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NotificationId, notification)
        }
    }

    // Called on every start; creating a channel whose id already exists does not reset the user's
    // settings for it.
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel =
            NotificationChannel(
                ChannelId,
                getString(R.string.runner_tracking_channel),
                NotificationManager.IMPORTANCE_LOW,
            )
        channel.description = getString(R.string.runner_tracking_channel_description)
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    // Rebuilt from scratch on each update from the metrics and the binding. Once a finish time is
    // set, it freezes the displayed elapsed time.
    private fun notification(): Notification {
        // An immutable intent that reopens the existing activity instead of stacking a new one.
        val intent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, RaceVibeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val now = System.currentTimeMillis()
        val metrics = runCatching { raceMetrics?.load() }.getOrNull()
        // 운영 근무는 러닝 알림 대신 근무 알림 문구를 쓴다.
        val composed =
            if (onDuty) {
                RunnerTrackingNotificationText.composeDuty(
                    phase = notificationPhase(metrics?.trackingState),
                    startedAtMs = binding?.startedAtMs ?: now,
                    lastAckAtMs = metrics?.serverCommittedAtMs,
                    nowMs = now,
                    frozenAtMs = finishRequestedAtMs,
                )
            } else {
                val checkpoint = notificationCheckpoint()
                RunnerTrackingNotificationText.compose(
                    phase = notificationPhase(metrics?.trackingState),
                    startedAtMs = binding?.startedAtMs ?: now,
                    distanceMeters = metrics?.distanceMeters,
                    checkpoint = checkpoint,
                    lastAckAtMs = metrics?.serverCommittedAtMs,
                    newCheerCount = 0,
                    nowMs = now,
                    frozenAtMs = finishRequestedAtMs,
                )
            }
        val builder =
            Notification.Builder(this, ChannelId)
                .setSmallIcon(R.drawable.ic_notification_tracking)
                .setContentTitle(composed.title)
                .setContentText(composed.body)
                .setStyle(Notification.BigTextStyle().bigText("${composed.body}\n${composed.expanded}"))
                .setContentIntent(intent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
        val base = composed.chronometerBaseMs
        // 기준 시각이 있으면 크로노미터로 경과 시간을 보이고, 없으면 시각 표시를 끈다.
        if (base != null) {
            builder.setShowWhen(true)
            builder.setWhen(base)
            builder.setUsesChronometer(true)
        } else {
            builder.setShowWhen(false)
            builder.setUsesChronometer(false)
        }
        return builder.build()
    }

    // 체크포인트 저장소를 읽지 못하면 Unavailable 로 처리한다.
    private fun notificationCheckpoint(): RunnerTrackingNotificationCheckpoint {
        // Returns Unavailable without a binding or readable marks, Passed when no next mark
        // exists, and otherwise the next mark's sequence and label.
        val currentBinding = binding ?: return RunnerTrackingNotificationCheckpoint.Unavailable
        val checkpoints =
            runCatching {
                androidRunnerRaceCheckpointStore(this).load(currentBinding)
            }.getOrNull()?.checkpoints
                ?: return RunnerTrackingNotificationCheckpoint.Unavailable
        // 시작 표식 외의 체크포인트가 없으면 표시하지 않는다.
        if (checkpoints.none { !it.isStart }) return RunnerTrackingNotificationCheckpoint.Unavailable
        val next = RunnerRaceModeCheckpointPolicy.nextFromMarks(checkpoints, null)
            ?: return RunnerTrackingNotificationCheckpoint.Passed
        return RunnerTrackingNotificationCheckpoint.Next(
            sequence = next.sequence,
            label = next.label,
        )
    }

    // A recorded finish request wins over any stored state. SYNCING, DEGRADED and waiting states
    // all show as ACTIVE.
    private fun notificationPhase(state: RunnerRaceTrackingState?): RunnerTrackingNotificationPhase =
        when {
            finishRequestedAtMs != null || state == RunnerRaceTrackingState.FINISHING -> RunnerTrackingNotificationPhase.FINISHING
            state == RunnerRaceTrackingState.OFFLINE_STORED -> RunnerTrackingNotificationPhase.OFFLINE_STORED
            state == RunnerRaceTrackingState.ERROR -> RunnerTrackingNotificationPhase.ATTENTION
            else -> RunnerTrackingNotificationPhase.ACTIVE
        }

    // Posting under the foreground notification id replaces the ongoing notification in place.
    private fun updateNotification() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NotificationId, notification())
    }

    // Resolves the target as the given binding, then the active one, then the stored one. With a
    // target it delegates to stopAndPurgeExact and ignores its failures; with none it still stops
    // updates, timers and the service.
    private fun stopAndPurge(expected: RunnerLocationOutboxBinding? = null) {
        val target = expected ?: binding ?: runCatching { runtimeStore.load() }.getOrNull()
        if (target != null) {
            runCatching { stopAndPurgeExact(target) }
            return
        }
        try {
            locationManager?.removeUpdates(this)
            cancelFinishRetry()
            cancelDrainTicker()
        } finally {
            binding = null
            outbox = null
            raceMetrics = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    companion object {
        /**
         * Result broadcast action; receivers read the Extra keys below.
         */
        const val ActionLifecycleResult =
            "com.privitec.racevibe.action.RUNNER_LOCATION_LIFECYCLE_RESULT"
        // 응원이 장치에 전달됐음을 알리는 앱 내부 방송.
        const val ActionCheerDelivered = "com.privitec.racevibe.action.RUNNER_CHEER_DELIVERED"
        const val ExtraEventId = "event_id"
        const val ExtraAccountRef = "account_ref"
        const val ExtraSessionRef = "session_ref"
        const val ExtraSessionEpoch = "session_epoch"
        const val ExtraOutcome = "outcome"
        const val ExtraAcceptedThroughSequence = "accepted_through_sequence"
        const val ExtraDetail = "detail"

        private const val ActionStart = "com.privitec.racevibe.action.START_RUNNER_LOCATION"
        private const val ActionFinishConfirmed =
            "com.privitec.racevibe.action.FINISH_RUNNER_LOCATION_CONFIRMED"
        private const val ActionAbortBoundary =
            "com.privitec.racevibe.action.ABORT_RUNNER_LOCATION_ACCOUNT_BOUNDARY"
        /**
         * Changing this id would create a new channel next to the old one.
         */
        private const val ChannelId = "runner_location_tracking_v1"
        private const val NotificationId = 4101

        /**
         * Prepares the stored state from the activity under an active lease, then starts the
         * service, which reads the binding back from the store. Returns true only when every step
         * succeeds. A failed step rolls back the runtime store, finish marker and registry entry
         * for this binding.
         */
        fun startFromVisibleActivity(
            activity: Activity,
            binding: RunnerLocationOutboxBinding,
        ): Boolean {
            val store = androidRunnerLocationRuntimeStore(activity)
            return try {
                RaceVibeAccountSessionAuthority.instance
                    .withActive(accountLease(binding), androidAccountCredentialStore(activity)) {
                        try {
                            // 이전 바인딩의 잔재를 먼저 제거한다. 하나라도 실패하면 시작하지 않는다.
                            store.load()?.takeIf { it != binding }?.let { previous ->
                                val outboxPurged =
                                    runCatching { purgeAndroidRunnerLocationOutbox(activity, previous) }.isSuccess
                                val metricsPurged =
                                    runCatching { purgeAndroidRunnerRaceMetrics(activity, previous) }.isSuccess
                                val checkpointPurged =
                                    runCatching {
                                        androidRunnerTrackingCheckpointStore(
                                            activity,
                                            previous.accountRef,
                                            previous.sessionEpoch,
                                            previous.eventId,
                                            previous.courseId,
                                        ).clear()
                                    }.isSuccess
                                if (!outboxPurged || !metricsPurged || !checkpointPurged) {
                                    throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
                                }
                                androidRunnerTrackingScopeRegistry(activity).remove(previous)
                            }
                            androidRunnerFinishIntentStore(activity).pending(binding)
                            // Saved before the service starts because onStartCommand loads the
                            // binding from this store.
                            store.save(binding)
                            androidRunnerTrackingScopeRegistry(activity).record(binding)
                            // Started as a foreground service, so onStartCommand must reach
                            // startForeground.
                            activity.startForegroundService(
                                Intent(activity, RunnerLocationForegroundService::class.java)
                                    .setAction(ActionStart),
                            )
                            true
                        } catch (_: Exception) {
                            // The rollback touches the store and the finish marker only if they
                            // still hold this binding.
                            if (runCatching { store.load() == binding }.getOrNull() == true) {
                                runCatching { store.clear() }
                            }
                            if (runCatching {
                                    androidRunnerFinishIntentStore(activity).pending(binding)
                                }.getOrNull() == true
                            ) {
                                androidRunnerFinishIntentStore(activity).clear()
                            }
                            runCatching { androidRunnerTrackingScopeRegistry(activity).remove(binding) }
                            false
                        }
                    } == true
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Finishing is requested by persisting a finish marker and then starting the service.
         * onStartCommand sees the pending marker, for any action, and hands off to enqueueFinish.
         */
        fun finishAfterConfirmedHold(activity: Activity): Boolean {
            val binding =
                androidRunnerLocationRuntimeStore(activity).load()
                    ?: run {
                        RunnerRaceDiagnostics.finishHandoffBlocked("NO_RUNTIME_BINDING")
                        return false
                    }
            val started =
                try {
                    RaceVibeAccountSessionAuthority.instance
                        .withActive(accountLease(binding), androidAccountCredentialStore(activity)) {
                            // The marker is written first, so a failed write never starts the
                            // service.
                            if (!androidRunnerFinishIntentStore(activity).mark(binding)) {
                                RunnerRaceDiagnostics.finishHandoffBlocked("FINISH_MARKER_WRITE_FAILED")
                                return@withActive false
                            }
                            // 완주 의사를 먼저 기록한 뒤 서비스에 완주 처리를 넘긴다.
                            activity.startService(
                                Intent(activity, RunnerLocationForegroundService::class.java)
                                    .setAction(ActionFinishConfirmed),
                            )
                            true
                        } == true
                } catch (_: RuntimeException) {
                    RunnerRaceDiagnostics.finishHandoffBlocked("START_SERVICE_THREW")
                    false
                }
            if (!started) RunnerRaceDiagnostics.finishHandoffBlocked("SESSION_LEASE_INACTIVE")
            return started
        }

        /**
         * Aborts the stored binding through the abort policy, then sweeps every binding in the
         * scope registry. Bindings whose purge fails stay in the registry, and the rest are
         * dropped by retain. Returns true only when the registry was readable, every purge and the
         * retain succeeded, and the policy completed.
         */
        fun abortForAccountBoundary(context: Context): Boolean {
            val store = androidRunnerLocationRuntimeStore(context)
            val registry = androidRunnerTrackingScopeRegistry(context)
            // An unreadable registry makes the result false, but the policy abort still runs.
            val bindings = runCatching { registry.bindings() }.getOrNull()
            var registryComplete = bindings != null
            val retainedRegistry = mutableListOf<RunnerLocationOutboxBinding>()
            val completed =
                RunnerAccountBoundaryAbortPolicy.abort(
                    load = { store.load() },
                    purgeOutbox = { binding ->
                        val outboxPurged =
                            runCatching { purgeAndroidRunnerLocationOutbox(context, binding) }.isSuccess
                        val metricsPurged =
                            runCatching { purgeAndroidRunnerRaceMetrics(context, binding) }.isSuccess
                        if (!outboxPurged || !metricsPurged) {
                            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
                        }
                    },
                    clearCheckpoint = { binding ->
                        androidRunnerTrackingCheckpointStore(
                            context,
                            binding.accountRef,
                            binding.sessionEpoch,
                            binding.eventId,
                            binding.courseId,
                        ).clear()
                    },
                    clearRuntime = { store.clear() },
                    clearFinish = {
                        // 완주 의사 삭제에 실패(false)해도 중단으로 처리한다.
                        if (!androidRunnerFinishIntentStore(context).clear()) {
                            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
                        }
                    },
                    stopService = {
                        context.stopService(
                            Intent(context, RunnerLocationForegroundService::class.java)
                                .setAction(ActionAbortBoundary),
                        )
                    },
                )
            (bindings ?: emptyList()).forEach { scoped ->
                val outboxPurged =
                    runCatching { purgeAndroidRunnerLocationOutbox(context, scoped) }.isSuccess
                val metricsPurged =
                    runCatching { purgeAndroidRunnerRaceMetrics(context, scoped) }.isSuccess
                val checkpointPurged =
                    runCatching {
                        androidRunnerTrackingCheckpointStore(
                            context,
                            scoped.accountRef,
                            scoped.sessionEpoch,
                            scoped.eventId,
                            scoped.courseId,
                        ).clear()
                    }.isSuccess
                if (!outboxPurged || !metricsPurged || !checkpointPurged) {
                    retainedRegistry += scoped
                    registryComplete = false
                }
            }
            // Keeps only the bindings whose purge failed; a retain failure marks the abort
            // incomplete.
            if (bindings != null && runCatching { registry.retain(retainedRegistry) }.isFailure) {
                registryComplete = false
            }
            return registryComplete && completed
        }
    }
}
