/*
 * Binds openVersionPolicyStore to one RaceVibeActivity as a one-argument function value; invoke
 * forwards the given store URL string unchanged to that captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenVersionPolicyStoreFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    1,
    receiver,
    RaceVibeActivity::class.java,
    "openVersionPolicyStore",
    "openVersionPolicyStore(Ljava/lang/String;)V",
    0
), Function1<String, Any?> {
    override fun invoke(storeUrl: String) {
        (this.receiver as RaceVibeActivity).openVersionPolicyStore(storeUrl)
    }
}
