package com.privitec.racevibe.app

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exactly-once claim of the opening motion for this process. The claim is
 * never reset.
 */
internal object AppShellOpeningProcessGate {
    private val claimed = AtomicBoolean(false)

    /**
     * Only the first caller gets true, even when calls are concurrent.
     */
    fun claim(): Boolean = claimed.compareAndSet(false, true)
}
