package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arguments go in order, a String first and then a Boolean, exactly as chooseVisibility declares
 * them.
 */
private class ChooseVisibilityFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    2,
    receiver,
    RaceVibeActivity::class.java,
    "chooseVisibility",
    "chooseVisibility(Ljava/lang/String;Z)V",
    0
), Function2<String, Boolean, Any?> {
    override fun invoke(p1: String, p2: Boolean) {
        (this.receiver as RaceVibeActivity).chooseVisibility(p1, p2)
    }
}
