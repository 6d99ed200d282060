package com.privitec.racevibe.app

/**
 * Forwards hardware push-to-talk input only while active, passing each DOWN
 * once and only the UP that pairs with it.
 */
class PttHardwareInputGate {
    private var active = false
    private var pressed = false

    /**
     * Clearing pressed means an UP from a hold begun before activation is dropped.
     */
    fun activate() {
        active = true
        pressed = false
    }

    /**
     * A hold still down at deactivation gets no forwarded UP.
     */
    fun deactivate() {
        active = false
        pressed = false
    }

    /**
     * Returns the input to forward, or null to drop it. For example, DOWN, DOWN, UP, UP forwards
     * only DOWN, UP.
     */
    fun accept(input: PttHardwareInput): PttHardwareInput? {
        if (!active) return null
        return when (input) {
            PttHardwareInput.DOWN -> {
                // Android can deliver repeated DOWN events for a held key. A
                // second DOWN while already pressed must not start a duplicate
                // floor request for the same physical hold.
                if (pressed) null else input.also { pressed = true }
            }
            PttHardwareInput.UP -> {
                // An UP without a known paired press is ignored.
                if (!pressed) null else input.also { pressed = false }
            }
        }
    }
}
