/*
 * Defines five named states for a runner's race action, with no further behaviour.
 */
package com.privitec.racevibe.app

enum class RunnerRaceActionState {
    READY,
    ACTIVE,
    BUSY,
    COMPLETED,
    UNAVAILABLE,
}
