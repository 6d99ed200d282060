/*
 * Moderation state for one cheer: Idle when nothing is pending, Submitting while an action runs,
 * then Succeeded, or Failed with its cause. Every state except Idle records which action it refers
 * to.
 */
package com.privitec.racevibe.app

sealed interface RunnerCheerModerationOperation {
    data object Idle : RunnerCheerModerationOperation
    data class Submitting(val action: RunnerCheerModerationAction) : RunnerCheerModerationOperation
    data class Succeeded(val action: RunnerCheerModerationAction) : RunnerCheerModerationOperation
    data class Failed(
        val action: RunnerCheerModerationAction,
        val failure: RunnerCheerModerationFailure,
    ) : RunnerCheerModerationOperation
}
