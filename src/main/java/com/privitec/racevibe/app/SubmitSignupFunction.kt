/*
 * Packages submitSignup of one captured RaceVibeActivity as a no-argument function value, calling
 * that method each time it is invoked.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitSignupFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "submitSignup",
    "submitSignup()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).submitSignup()
    }
}
