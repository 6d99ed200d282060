/*
 * Marks a finish receipt's outcome as either FINISHED or REPLAY.
 */
package com.privitec.racevibe.app

public enum class RunnerTrackingFinishOutcome {
    FINISHED,
    REPLAY,
}
