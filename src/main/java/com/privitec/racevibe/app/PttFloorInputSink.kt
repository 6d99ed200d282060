package com.privitec.racevibe.app

/** Receives hardware push-to-talk input for floor handling. */
interface PttFloorInputSink {
    /**
     * Takes one input at a time; what it does to the floor is up to the implementation.
     */
    fun onHardwareInput(input: PttHardwareInput)
}
