/*
 * Turns openSignup of the supplied RaceVibeActivity into a no-argument function value that calls
 * the method on each invoke.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenSignupFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "openSignup",
    "openSignup()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).openSignup()
    }
}
