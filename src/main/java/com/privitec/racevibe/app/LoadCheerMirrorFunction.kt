/*
 * Binds mirrorSupporterHomeCache of one RaceVibeActivity as a no-argument function value; each
 * invoke calls that method on the stored activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadCheerMirrorFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "mirrorSupporterHomeCache",
    "mirrorSupporterHomeCache()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).mirrorSupporterHomeCache()
    }
}
