/*
 * Turns confirmPasswordReset of the supplied RaceVibeActivity into a no-argument function value;
 * each invoke calls the method on that stored receiver.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmPasswordResetFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "confirmPasswordReset",
    "confirmPasswordReset()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).confirmPasswordReset()
    }
}
