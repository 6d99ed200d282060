/*
 * Binds confirmSignupVerification to one RaceVibeActivity as a no-argument function value,
 * forwarding every invoke to that method on the captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmSignupVerificationFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "confirmSignupVerification",
    "confirmSignupVerification()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).confirmSignupVerification()
    }
}
