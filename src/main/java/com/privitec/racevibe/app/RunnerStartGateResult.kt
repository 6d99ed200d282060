/*
 * The gate pairs ready true with a null blocker, and ready false with a blocker.
 */
package com.privitec.racevibe.app

public data class RunnerStartGateResult(
    val ready: Boolean,
    val blocker: RunnerStartBlocker?,
)
