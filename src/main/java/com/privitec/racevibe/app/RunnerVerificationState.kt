/*
 * Steps of runner verification: checking, awaiting input with an optional message, submitting,
 * then verified with its receipt.
 */
package com.privitec.racevibe.app

sealed interface RunnerVerificationState {
    data object Checking : RunnerVerificationState
    data class Input(val message: String? = null) : RunnerVerificationState
    data object Submitting : RunnerVerificationState
    data class Verified(val receipt: RunnerVerificationReceipt) : RunnerVerificationState
}
