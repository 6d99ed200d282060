/*
 * Pairs a runner identity with the account reference it belongs to.
 */
package com.privitec.racevibe.app

data class ScopedRunnerIdentity(
    val accountRef: String,
    val identity: RunnerIdentity,
)
