package com.privitec.racevibe.app

/**
 * Both the line and the status types share these freshness levels.
 */
internal enum class RunnerRaceTransmissionFreshness {
    PENDING,
    FRESH,
    DEGRADED,
    CRITICAL
}
