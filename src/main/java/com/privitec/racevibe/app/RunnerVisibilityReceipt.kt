/*
 * Parsed visibility receipt: two flags plus optional withdrawal and prompt times in ms.
 */
package com.privitec.racevibe.app

data class RunnerVisibilityReceipt(
    val visible: Boolean,
    val consented: Boolean,
    val withdrawnAtMs: Long?,
    val promptedAtMs: Long?,
)
