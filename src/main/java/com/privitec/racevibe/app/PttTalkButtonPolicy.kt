package com.privitec.racevibe.app

/**
 * The pure in-screen TALK button state machine. Kept free of Android
 * and UI types so it can be exercised by a plain unit test: the tap affordance
 * is live only while a shift is held ([shiftActive]) AND the live state carries
 * audio — a disconnected / failed channel never renders a usable tap.
 */
internal object PttTalkButtonPolicy {

    /**
     * How long a fresh transmit still reads as acquiring before the button
     * shows pressed.
     */
    const val ReceiverLeadInMs = 1500L

    /**
     * Branch order matters. The availability check comes first, and TRANSMITTING comes before
     * holding. So with a 1500 ms lead-in, a held press transmitting for 900 ms reads ACQUIRING,
     * and one at 1500 ms, or with no elapsed time given, reads PRESSED.
     */
    fun state(
        live: PttLiveSnapshot,
        shiftActive: Boolean,
        holding: Boolean,
        transmittingElapsedMs: Long? = null,
    ): PttTalkButtonState = when {
        // No shift → nothing to talk on. A held shift over a dead channel →
        // nothing to hear either. Never a usable tap in either case.
        !shiftActive || !carriesAudio(live.state) -> PttTalkButtonState.UNAVAILABLE

        // Audio is going out. Until the lead-in has elapsed we are still "acquiring".
        live.state == PttLiveState.TRANSMITTING ->
            if (transmittingElapsedMs != null && transmittingElapsedMs < ReceiverLeadInMs) {
                PttTalkButtonState.ACQUIRING
            } else {
                PttTalkButtonState.PRESSED
            }

        // A press in flight.
        holding || live.state == PttLiveState.REQUESTING_FLOOR -> PttTalkButtonState.ACQUIRING

        // LISTENING while this phone still holds the floor is READY too.
        live.state == PttLiveState.LISTENING &&
            (live.floor == PttFloorStatus.IDLE || live.floor == PttFloorStatus.HELD_BY_ME) ->
            PttTalkButtonState.READY

        // CHANNEL_BUSY, or a floor someone else holds: visible, not tappable.
        else -> PttTalkButtonState.UNAVAILABLE
    }

    /**
     * No else branch, so a new PttLiveState fails to compile until it is sorted into one side.
     */
    private fun carriesAudio(state: PttLiveState): Boolean = when (state) {
        PttLiveState.LISTENING,
        PttLiveState.REQUESTING_FLOOR,
        PttLiveState.TRANSMITTING,
        PttLiveState.CHANNEL_BUSY,
        -> true
        PttLiveState.DISCONNECTED,
        PttLiveState.CONNECTING,
        PttLiveState.RECOVERING,
        PttLiveState.FAILED,
        -> false
    }
}
