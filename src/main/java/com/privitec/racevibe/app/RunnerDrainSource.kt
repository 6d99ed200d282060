/*
 * The two sources a runner drain can come from: location or timer.
 */
package com.privitec.racevibe.app

internal enum class RunnerDrainSource {
    LOCATION,
    TIMER,
}
