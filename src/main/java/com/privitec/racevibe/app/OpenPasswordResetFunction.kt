/*
 * Packages openPasswordReset of one captured RaceVibeActivity as a no-argument function value;
 * every invoke calls that method on the activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenPasswordResetFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "openPasswordReset",
    "openPasswordReset()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).openPasswordReset()
    }
}
