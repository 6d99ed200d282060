/*
 * Either a report that carries a reason, or blocking the cheer's sender.
 */
package com.privitec.racevibe.app

sealed interface RunnerCheerModerationAction {
    data class Report(val reason: RunnerCheerReportReason) : RunnerCheerModerationAction
    data object BlockSender : RunnerCheerModerationAction
}
