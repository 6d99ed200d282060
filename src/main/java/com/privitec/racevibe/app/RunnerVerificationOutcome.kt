/*
 * Maps the two outcome wire strings to enum values; fromWire returns null for unknown or null
 * input.
 */
package com.privitec.racevibe.app

enum class RunnerVerificationOutcome(val wire: String) {
    VERIFIED("VERIFIED"),
    ALREADY_VERIFIED("ALREADY_VERIFIED");

    companion object {
        fun fromWire(value: String?): RunnerVerificationOutcome? = entries.firstOrNull { it.wire == value }
    }
}
