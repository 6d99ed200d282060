/*
 * Wraps SystemClock.elapsedRealtime as a receiver-less, zero-argument function reference; invoke
 * reads the monotonic clock in milliseconds since boot.
 */
package com.privitec.racevibe.app

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

private object OnCreateElapsedRealtimeFunction : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0
), Function0<Any?> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
