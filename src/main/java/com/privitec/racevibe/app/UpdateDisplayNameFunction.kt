/*
 * Turns updateDisplayName of the supplied RaceVibeActivity into a no-argument function value;
 * every invoke runs that method on the captured receiver.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class UpdateDisplayNameFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    0,
    receiver,
    RaceVibeActivity::class.java,
    "updateDisplayName",
    "updateDisplayName()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as RaceVibeActivity).updateDisplayName()
    }
}
