/*
 * Wraps retrySignupVerificationAvailability of one RaceVibeActivity as a no-argument function
 * value; each invoke forwards to that method on the activity captured at construction.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetrySignupVerificationAvailabilityFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "retrySignupVerificationAvailability",
    "retrySignupVerificationAvailability()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).retrySignupVerificationAvailability()
    }
}
