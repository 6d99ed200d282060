/*
 * Lists the lifecycle outcomes a runner service can report, each with its wire string; fromWire
 * returns null for a null or unknown string and matches exactly.
 */
package com.privitec.racevibe.app

enum class RunnerServiceLifecycleOutcome(val wire: String) {
    ACTIVE_RESUMABLE("ACTIVE_RESUMABLE"),
    FINAL_DRAIN_INCOMPLETE("FINAL_DRAIN_INCOMPLETE"),
    COMPLETED("COMPLETED"),
    TERMINAL_FAILURE("TERMINAL_FAILURE"),
    AUTHORIZATION_REJECTED("AUTHORIZATION_REJECTED");

    companion object {
        fun fromWire(value: String?): RunnerServiceLifecycleOutcome? =
            entries.firstOrNull { it.wire == value }
    }
}
