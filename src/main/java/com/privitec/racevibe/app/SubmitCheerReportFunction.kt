/*
 * Binds submitCheerReport to one RaceVibeActivity as a two-argument function value; invoke passes
 * the InboxCheer and RunnerCheerReportReason, in that order, to the captured activity.
 */
package com.privitec.racevibe.app

import kotlin.jvm.internal.FunctionReferenceImpl

private class SubmitCheerReportFunction(receiver: RaceVibeActivity) : FunctionReferenceImpl(
    2,
    receiver,
    RaceVibeActivity::class.java,
    "submitCheerReport",
    "submitCheerReport(Lcom/privitec/racevibe/app/InboxCheer;Lcom/privitec/racevibe/app/RunnerCheerReportReason;)V",
    0
), Function2<InboxCheer, RunnerCheerReportReason, Any?> {
    override fun invoke(cheer: InboxCheer, reason: RunnerCheerReportReason) {
        (this.receiver as RaceVibeActivity).submitCheerReport(cheer, reason)
    }
}
