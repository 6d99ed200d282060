/*
 * Wraps submitCheerBlockSender of one RaceVibeActivity as a one-argument function value, so the
 * InboxCheer given to invoke reaches that captured activity's method.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitCheerBlockSenderFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    1,
    receiver,
    RaceVibeActivity::class.java,
    "submitCheerBlockSender",
    "submitCheerBlockSender(Lcom/privitec/racevibe/app/InboxCheer;)V",
    0
), Function1<InboxCheer, Any?> {
    override fun invoke(cheer: InboxCheer) {
        (this.receiver as RaceVibeActivity).submitCheerBlockSender(cheer)
    }
}
