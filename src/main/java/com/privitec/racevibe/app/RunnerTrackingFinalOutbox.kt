package com.privitec.racevibe.app

/**
 * Final-sequence outbox contract. adoptServerAccepted and pendingSampleCount default to 0, so
 * implementations need only supply drainThrough and freezeFinalSequence, and these may throw.
 */
public interface RunnerTrackingFinalOutbox {
    @Throws(Exception::class)
    public fun drainThrough(expectedFinalSequence: Long): Long

    @Throws(Exception::class)
    public fun freezeFinalSequence(): Long

    @Throws(Exception::class)
    public fun adoptServerAccepted(serverAcceptedThroughSequence: Long): Long = 0L

    public fun pendingSampleCount(): Int = 0
}
