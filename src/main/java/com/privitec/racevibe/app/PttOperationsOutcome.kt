/*
 * Result of one load: either the decoded context or the reason it failed.
 */
package com.privitec.racevibe.app

sealed interface PttOperationsOutcome {
    data class Loaded(
        val context: PttOperationsContext
    ) : PttOperationsOutcome

    data class Failed(
        val reason: PttOperationsFailure
    ) : PttOperationsOutcome
}
