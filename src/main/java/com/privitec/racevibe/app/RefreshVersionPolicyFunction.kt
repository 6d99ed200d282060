package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds refreshVersionPolicy of one RaceVibeActivity as a no-argument function value; each invoke
 * calls that method on the stored activity.
 */
private class RefreshVersionPolicyFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "refreshVersionPolicy",
    "refreshVersionPolicy()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).refreshVersionPolicy()
    }
}
