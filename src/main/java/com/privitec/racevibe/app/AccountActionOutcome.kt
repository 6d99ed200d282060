/*
 * An account action's result: success, or failure carrying its reason.
 */
package com.privitec.racevibe.app

sealed interface AccountActionOutcome {
    data object Success : AccountActionOutcome
    data class Failed(val failure: AccountFailure) : AccountActionOutcome
}
