/*
 * Binds showTab to one RaceVibeActivity as a one-argument function value; invoke hands the chosen
 * AppShellTab unchanged to that captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowTabFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    1,
    receiver,
    RaceVibeActivity::class.java,
    "showTab",
    "showTab(Lcom/privitec/racevibe/app/AppShellTab;)V",
    0
), Function1<AppShellTab, Any?> {
    override fun invoke(tab: AppShellTab) {
        (this.receiver as RaceVibeActivity).showTab(tab)
    }
}
