/*
 * Behaves the same as LoadCheerMirrorFunction: a no-argument function value whose invoke calls
 * mirrorSupporterHomeCache on the captured RaceVibeActivity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class LoadCheerOnWorkerMirrorFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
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
