/*
 * Binds signupEmailChanged of an AccountOnboardingCoordinator, not the activity, as a one-argument
 * function value; invoke forwards the raw text unchanged to that coordinator.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignupEmailChangedFunction(receiver: AccountOnboardingCoordinator) : FunctionReferenceImpl(
    1,
    receiver,
    AccountOnboardingCoordinator::class.java,
    "signupEmailChanged",
    "signupEmailChanged(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(raw: String) {
        (this.receiver as AccountOnboardingCoordinator).signupEmailChanged(raw)
    }
}
