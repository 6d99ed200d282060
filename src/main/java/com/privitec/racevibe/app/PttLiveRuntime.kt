/*
 * Process-wide holder of the current PTT live snapshot and a short list of recent transmit
 * timings, both exposed as read-only StateFlows. Each snapshot update is also passed to field
 * diagnostics, and the history keeps only the newest 20 entries.
 */
package com.privitec.racevibe.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal object PttLiveRuntime {
    private val state = MutableStateFlow(PttLiveSnapshot(PttLiveState.DISCONNECTED, null))
    private val history = MutableStateFlow<List<PttTransmitTiming>>(emptyList())

    val snapshots: StateFlow<PttLiveSnapshot> = state.asStateFlow()
    val transmitHistories: StateFlow<List<PttTransmitTiming>> = history.asStateFlow()

    /** The last shift's close: its session's close call, then the media detach. Sign-out waits for it. */
    @Volatile var closing: Job? = null

    fun update(value: PttLiveSnapshot) {
        state.value = value
        PttFieldDiagnostics.liveState(value)
    }

    fun recordTransmit(timing: PttTransmitTiming) {
        // Appending then calling takeLast drops the oldest entries: with 20 held, a 21st pushes
        // out the first.
        history.update { current -> (current + timing).takeLast(HistoryLimit) }
    }

    fun transmitHistory(): List<PttTransmitTiming> = history.value

    fun resetTransmitHistory() {
        history.value = emptyList()
    }

    fun snapshot(): PttLiveSnapshot = state.value

    private const val HistoryLimit = 20
}
