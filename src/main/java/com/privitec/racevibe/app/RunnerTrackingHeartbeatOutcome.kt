/*
 * Outcomes a receipt may report; any other outcome string rejects the receipt.
 */
package com.privitec.racevibe.app

enum class RunnerTrackingHeartbeatOutcome {
    RECORDED,
    REPLAY,
}
