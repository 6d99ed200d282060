/*
 * Packages replayAppIntro of one captured RaceVibeActivity as a no-argument function value,
 * calling the method each time it is invoked.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReplayAppIntroFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "replayAppIntro",
    "replayAppIntro()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).replayAppIntro()
    }
}
