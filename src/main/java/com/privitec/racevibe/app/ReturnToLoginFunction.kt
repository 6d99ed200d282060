/*
 * Packages returnToLogin of one captured RaceVibeActivity as a no-argument function value that
 * calls the method on every invoke.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReturnToLoginFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "returnToLogin",
    "returnToLogin()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).returnToLogin()
    }
}
