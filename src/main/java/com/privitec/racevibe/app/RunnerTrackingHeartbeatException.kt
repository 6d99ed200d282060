/*
 * Exception carrying the disposition chosen for a failed heartbeat.
 */
package com.privitec.racevibe.app

class RunnerTrackingHeartbeatException(
    val disposition: RunnerTrackingHeartbeatDisposition,
) : Exception()
