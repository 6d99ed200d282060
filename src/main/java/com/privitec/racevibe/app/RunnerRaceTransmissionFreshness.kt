/*
 * Declares four freshness levels for race transmission, pending through critical.
 */
package com.privitec.racevibe.app

enum class RunnerRaceTransmissionFreshness {
    PENDING,
    FRESH,
    DEGRADED,
    CRITICAL
}
