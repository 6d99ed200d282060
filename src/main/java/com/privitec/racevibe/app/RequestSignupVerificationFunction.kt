/*
 * Binds requestSignupVerification to one RaceVibeActivity as a no-argument function value, so each
 * invoke calls that method on the stored activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestSignupVerificationFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "requestSignupVerification",
    "requestSignupVerification()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).requestSignupVerification()
    }
}
