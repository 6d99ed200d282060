package com.privitec.racevibe.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder for the hardware-input runtime. This runtime only gates
 * and counts hardware edges.
 *
 * Hardware edges are merely [dispatch]ed into this gate and can never begin or
 * end a shift; that is done through [activate] / [deactivate].
 *
 * The transport is plugged into the gate via [PttFloorInputSink]: [dispatch]
 * forwards an accepted edge to the attached floor sink; while no sink is
 * attached, accepted edges are counted but no floor control is produced.
 */
internal object PttShiftRuntime {

    private val inputState = MutableStateFlow(InputSnapshot())

    private val gate = PttHardwareInputGate()

    /** The attached floor-input transport, or null when none is attached. */
    private var floorInputSink: PttFloorInputSink? = null

    /** The lifecycle + debug-input snapshot the status sheet renders. */
    val inputs: StateFlow<InputSnapshot> = inputState.asStateFlow()

    /**
     * A shift became active. [sink] receives every accepted hardware edge
     * until the shift is deactivated or rejected.
     */
    @Synchronized
    fun activate(sink: PttFloorInputSink, accountBound: Boolean = false) {
        // Under the shared lock, dispatch never sees the gate armed without this sink in place.
        // The new snapshot below zeroes every counter, so counts restart with each shift.
        floorInputSink = sink
        gate.activate()
        inputState.value = InputSnapshot(
            activationState = PttActivationState.ACTIVE,
            lastStartAttempt = PttStartAttemptResult.ACTIVATED,
            accountBound = accountBound,
        )
    }

    /**
     * The shift ended. Fail closed: the gate disarms and the transport is
     * detached. The input counters are kept.
     */
    @Synchronized
    fun deactivate() {
        gate.deactivate()
        floorInputSink = null
        // copy keeps the edge counters and accountBound from the ended shift.
        inputState.value = inputState.value.copy(
            activationState = PttActivationState.INACTIVE,
            lastStartAttempt = PttStartAttemptResult.NOT_ATTEMPTED,
        )
    }

    /**
     * Mark an in-app START while a shift is active as [PttStartAttemptResult.ALREADY_ACTIVE]
     * (a repeated app Start must not begin a second shift). The bound
     * shift is untouched. Returns `true` when there is an active shift to claim,
     * `false` when nothing is active (the caller starts the first shift).
     */
    @Synchronized
    fun claimAlreadyActive(): Boolean {
        // Also false after a rejection, so only a running shift can be claimed.
        if (inputState.value.activationState != PttActivationState.ACTIVE) return false
        inputState.value = inputState.value.copy(
            lastStartAttempt = PttStartAttemptResult.ALREADY_ACTIVE,
        )
        return true
    }

    /**
     * An in-app START was rejected while a shift is ACTIVE.
     * Records the attempt result only; the bound shift and the gate are untouched.
     * No-op when nothing is active (the caller rejects a shift that never started).
     */
    @Synchronized
    fun noteStartRejectedWhileActive() {
        if (inputState.value.activationState != PttActivationState.ACTIVE) return
        inputState.value = inputState.value.copy(
            lastStartAttempt = PttStartAttemptResult.REJECTED,
        )
    }

    /**
     * A start was rejected before any shift could run. Nothing is armed and no
     * transport is attached.
     */
    @Synchronized
    fun rejectActivation() {
        gate.deactivate()
        floorInputSink = null
        // A whole new snapshot, so counters and accountBound reset to defaults.
        inputState.value = InputSnapshot(PttActivationState.REJECTED, PttStartAttemptResult.REJECTED)
    }

    /**
     * Forward one classified hardware edge. Only an accepted edge is counted and
     * reaches the floor transport; an edge the gate drops is counted as ignored
     * and never opens or closes the floor.
     */
    @Synchronized
    fun dispatch(input: PttHardwareInput) {
        // A null result means the gate dropped the edge. Otherwise the returned edge, not the raw
        // input, is what gets counted and forwarded.
        val accepted = gate.accept(input)
        val current = inputState.value
        if (accepted == null) {
            inputState.value = current.copy(ignoredInputCount = current.ignoredInputCount + 1)
        } else {
            inputState.value = when (accepted) {
                PttHardwareInput.DOWN ->
                    current.copy(acceptedDownCount = current.acceptedDownCount + 1)
                PttHardwareInput.UP ->
                    current.copy(acceptedUpCount = current.acceptedUpCount + 1)
            }
            // The counters are already updated when the sink runs, and it runs while this object's
            // lock is held. With no sink attached the edge is counted only.
            floorInputSink?.onHardwareInput(accepted)
        }
    }

    /**
     * Not synchronized; returns whatever value the StateFlow last published.
     */
    fun inputSnapshot(): InputSnapshot = inputState.value

    internal data class InputSnapshot(
        val activationState: PttActivationState = PttActivationState.INACTIVE,
        val lastStartAttempt: PttStartAttemptResult = PttStartAttemptResult.NOT_ATTEMPTED,
        /** True when the active shift is bound to an account. */
        val accountBound: Boolean = false,
        val acceptedDownCount: Int = 0,
        val acceptedUpCount: Int = 0,
        val ignoredInputCount: Int = 0,
    ) {
        val active: Boolean get() = activationState == PttActivationState.ACTIVE
    }

}
