package com.privitec.racevibe.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Standalone Staff Radio screen for one event, launched with an event id.
 *
 * The account-level `PttAccountOperationsRuntime` is observed here together
 * with the live and shift runtimes, and the reused [StaffRadioView] renders
 * that state.
 */
class StaffRadioActivity : Activity() {

    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Main.immediate runs
     * render() at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The coordinator calls back into requestForegroundStart() only when a visible start may go
     * ahead.
     */
    private val starter = PttVisibleStartCoordinator { requestForegroundStart() }

    private lateinit var panel: StaffRadioView
    private lateinit var operations: PttAccountOperationsRuntime

    /** The event this screen was launched for; null when the extra is missing or invalid. */
    private var eventId: String? = null
    /**
     * Holds the single in-flight bind; rebind() cancels it before launching the next.
     */
    private var binding: Job? = null
    private var selectedChannelRef: String? = null
    private var holding = false
    private var startOutcome = PttVisibleStartOutcome.IDLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stays null when the extra is missing or PttOperationsPolicy.eventId rejects it; the bind
        // then runs without an event.
        eventId = intent?.getStringExtra(ExtraEventId)?.takeIf(PttOperationsPolicy::eventId)
        operations = PttAccountOperationsRegistry.get(this)

        panel = StaffRadioView(this).apply {
            onRetry = { rebind() }
            onSelectChannel = { index ->
                val channels = operations.states.value.context?.channels.orEmpty()
                selectedChannelRef = channels.getOrNull(index)?.channelRef
                render()
            }
            // The outcome is kept so render() can show it. When the microphone is still needed,
            // the permission result updates it later.
            onJoin = {
                startOutcome = starter.onVisibleStartRequested(microphoneGranted())
                PttFieldDiagnostics.joinRequested(eventId, selectedChannelRef, microphoneGranted(), startOutcome)
                if (startOutcome == PttVisibleStartOutcome.MICROPHONE_PERMISSION_REQUIRED) {
                    // The answer arrives in onRequestPermissionsResult under
                    // MicrophoneRequestCode.
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MicrophoneRequestCode)
                }
                render()
            }
            onLeave = {
                PttFieldDiagnostics.leaveRequested(eventId)
                PttForegroundServiceCommands.requestStop(this@StaffRadioActivity)
                startOutcome = PttVisibleStartOutcome.IDLE
                render()
            }
            // Does nothing when the live snapshot has no valid event id. Otherwise this screen is
            // replaced by one for the event that owns the live shift.
            onOpenForeignShift = {
                PttLiveRuntime.snapshot().eventId?.takeIf(PttOperationsPolicy::eventId)?.let { foreign ->
                    startActivity(Companion.intent(this@StaffRadioActivity, foreign))
                    finish()
                }
            }
            // The press is kept in holding for render() and also sent to the shift runtime as
            // hardware DOWN/UP.
            onPressChanged = { down ->
                holding = down
                PttShiftRuntime.dispatch(
                    if (down) PttHardwareInput.DOWN else PttHardwareInput.UP,
                )
                render()
            }
        }

        val pushedScroll = RaceVibeBodyScrollView(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            addView(panel, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        val topBar = RaceVibeRootNavigationView(this).also {
            it.applySystemBarInsets(includeBottom = false)
            // Pushed screen: the bar carries the title and closes the screen.
            it.bindPushed(getString(R.string.staff_radio_title)) { finish() }
        }
        val bottomBar = RaceVibeBottomNavigationView(this).also {
            it.applySystemBarInsets(includeTop = false)
            // Tapping any tab returns to the shell on that tab.
            it.bind(null, ::openShellTab)
        }
        val layout = RaceVibeOverlayShellLayout(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            attach(pushedScroll, listOf(topBar), listOf(bottomBar))
        }
        setContentView(layout)

        // Each flow triggers a redraw. render() reads the current value of all three sources,
        // so any emission redraws the whole panel.
        scope.launch { PttLiveRuntime.snapshots.collect { render() } }
        scope.launch { PttShiftRuntime.inputs.collect { render() } }
        // Each operations state is also put to the revocation gate: a shift it no longer allows stops.
        scope.launch {
            operations.states.collect { state ->
                if (PttAccountSessionRevocationPolicy.shouldStop(PttShiftRuntime.inputSnapshot(), signedInAccountRef().isNotEmpty(), state)) {
                    PttForegroundServiceCommands.requestStop(this@StaffRadioActivity)
                }
                render()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds again on every start, so returning to the screen refreshes the operations state.
        rebind()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored after the base class has handled them.
        if (requestCode != MicrophoneRequestCode) return
        startOutcome = starter.onMicrophonePermissionResult(microphoneGranted())
        render()
    }

    override fun onDestroy() {
        binding?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Returns to the shell on the tapped navigation branch, reusing the shell
     * activity already on the back stack; `OPEN_TAB` chooses the branch.
     */
    private fun openShellTab(tab: AppShellTab) {
        startActivity(
            Intent(this, RaceVibeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("com.privitec.racevibe.extra.OPEN_TAB", tab.wire),
        )
        finish()
    }

    private fun rebind() {
        // Captured so the bind and its diagnostics report the same event id.
        val pinned = eventId
        binding?.cancel()
        binding = scope.launch {
            operations.bind(
                eventId = pinned,
                signedIn = signedInAccountRef().isNotEmpty(),
            )
            // Record the bind outcome for field diagnostics.
            PttFieldDiagnostics.operationsBound(pinned, operations.states.value)
        }
    }

    private fun microphoneGranted(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestForegroundStart(): PttForegroundServiceCommands.StartResult {
        // Without a configuration for the selected channel, the start is reported as rejected and
        // the service is never contacted.
        val configuration = operations.currentConfiguration(selectedChannelRef)
            ?: return PttForegroundServiceCommands.StartResult.ForegroundServiceRejected
        return PttForegroundServiceCommands.requestStartFromVisibleActivity(
            context = this,
            microphonePermissionGranted = microphoneGranted(),
            configuration = configuration,
        )
    }

    /** The signed-in account ref, or empty when no session is present or it cannot be read. */
    private fun signedInAccountRef(): String =
        runCatching { androidAccountCredentialStore(this).load()?.accountRef }.getOrNull().orEmpty()

    /**
     * Renders the panel from the current operations, shift and live state. A
     * shift for another event is shown as a fold rather than as the local shift.
     */
    private fun render() {
        val operationsState = operations.states.value
        val context = operationsState.context
        val availability = FieldVoiceAvailability.buildProvided(context)
        val shift = PttShiftRuntime.inputSnapshot()
        val live = PttLiveRuntime.snapshot()
        val channels = context?.channels.orEmpty()

        // Reconcile the local channel choice with the server's selection.
        if (context != null) {
            // Reconciled only once a context exists, so a choice made while loading is not
            // cleared.
            selectedChannelRef = StaffRadioChannelSelectionPolicy.resolve(
                channels = channels,
                remembered = selectedChannelRef,
                fallback = context.selectedChannel?.channelRef,
            )
        }

        // Null when the ref is not in the list. canSpeak is then false and the selected index is
        // null.
        val selectedChannel = channels.firstOrNull { it.channelRef == selectedChannelRef }
        panel.bind(
            StaffRadioView.Model(
                operations = operationsState,
                availability = availability,
                live = live,
                localShift = shift.active,
                canSpeak = selectedChannel?.canSpeak == true && context?.capabilities?.canSpeak == true,
                pressing = holding,
                selectedChannelIndex = channels.indexOfFirst { it.channelRef == selectedChannelRef }
                    .takeIf { index -> index >= 0 },
                startOutcome = startOutcome,
                startRejected = shift.activationState == PttActivationState.REJECTED ||
                    shift.lastStartAttempt == PttStartAttemptResult.REJECTED,
                foreignOwnedBy = StaffRadioForeignShiftPolicy.resolve(
                    shiftActive = shift.active,
                    runningEventId = live.eventId,
                    panelEventId = eventId,
                )?.also {
                    // Logged on every render while the panel stays folded, not only when it first
                    // folds.
                    PttFieldDiagnostics.panelFolded(eventId, it)
                },
                navigatingAway = operationsState.loading,
            ),
        )
    }

    companion object {
        private const val ExtraEventId = "com.privitec.racevibe.extra.RADIO_EVENT_ID"
        /**
         * Only needs to match the check in onRequestPermissionsResult.
         */
        private const val MicrophoneRequestCode = 4301

        fun intent(context: Context, eventId: String): Intent =
            Intent(context, StaffRadioActivity::class.java).putExtra(ExtraEventId, eventId)
    }
}
