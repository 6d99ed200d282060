/*
 * Binds chooseVisibility to one RaceVibeActivity as a two-argument function value; invoke passes
 * the event id and visible flag unchanged to that captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChooseVisibilityFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    2,
    receiver,
    RaceVibeActivity::class.java,
    "chooseVisibility",
    "chooseVisibility(Ljava/lang/String;Z)V",
    0
), Function2<String, Boolean, Any?> {
    override fun invoke(eventId: String, visible: Boolean) {
        (this.receiver as RaceVibeActivity).chooseVisibility(eventId, visible)
    }
}
