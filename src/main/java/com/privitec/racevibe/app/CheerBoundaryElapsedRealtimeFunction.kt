/*
 * Wraps SystemClock.elapsedRealtime as a zero-argument function reference with no receiver, so
 * each invoke returns the current milliseconds since boot, deep sleep included.
 */
package com.privitec.racevibe.app

import android.os.SystemClock
import kotlin.jvm.internal.FunctionReferenceImpl

private object CheerBoundaryElapsedRealtimeFunction : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0
), Function0<Any?> {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
