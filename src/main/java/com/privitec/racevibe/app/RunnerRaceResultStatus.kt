/*
 * Four delivery states that RunnerRaceResultStatusPolicy maps tracking conditions onto.
 */
package com.privitec.racevibe.app

internal enum class RunnerRaceResultStatus {
    OK,
    SENDING,
    AWAITING_SERVER,
    FAILED,
}
