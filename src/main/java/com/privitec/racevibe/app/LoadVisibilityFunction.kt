/*
 * Wraps loadVisibility of one RaceVibeActivity as a one-argument function value; invoke passes the
 * given event id straight through to the captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadVisibilityFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    1,
    receiver,
    RaceVibeActivity::class.java,
    "loadVisibility",
    "loadVisibility(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(eventId: String) {
        (this.receiver as RaceVibeActivity).loadVisibility(eventId)
    }
}
