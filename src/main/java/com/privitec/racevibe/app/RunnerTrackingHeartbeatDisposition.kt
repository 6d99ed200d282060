/*
 * Reactions to a failed heartbeat, chosen by RunnerTrackingHeartbeatContract.disposition from
 * status and error code.
 */
package com.privitec.racevibe.app

enum class RunnerTrackingHeartbeatDisposition {
    ABSORB,
    INVALID_SESSION,
    SESSION_NOT_ACTIVE,
}
