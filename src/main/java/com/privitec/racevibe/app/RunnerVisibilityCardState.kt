/*
 * UI state for the visibility card: receipt, loading flag and failure text.
 */
package com.privitec.racevibe.app

data class RunnerVisibilityCardState(
    val receipt: RunnerVisibilityReceipt? = null,
    val loading: Boolean = false,
    val failureText: String? = null,
)
