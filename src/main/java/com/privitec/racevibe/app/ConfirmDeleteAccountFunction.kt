/*
 * Packages confirmDeleteAccount of one captured RaceVibeActivity as a no-argument function value,
 * so each invoke runs that method on the activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class ConfirmDeleteAccountFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "confirmDeleteAccount",
    "confirmDeleteAccount()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).confirmDeleteAccount()
    }
}
