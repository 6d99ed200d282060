/*
 * Recovery progress: the current stage plus an attempt count and a maximum, both defaulting to
 * zero.
 */
package com.privitec.racevibe.app

data class PttRecovery(
    val stage: PttRecoveryStage,
    val attempt: Int = 0,
    val maxAttempts: Int = 0
)
