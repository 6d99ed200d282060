/*
 * Declares one call that sends a heartbeat for a tracking session and returns its receipt;
 * clientRequestId through pendingSampleCount, and deliveryAck, match
 * RunnerTrackingHeartbeatContract.request.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

interface RunnerTrackingHeartbeatService {
    fun heartbeat(
        eventId: String,
        sessionRef: String,
        clientRequestId: String,
        observedAtMs: Long,
        locationAvailable: Boolean,
        absenceReason: RunnerLocationAbsenceReason?,
        pendingSampleCount: Int,
        token: String,
        runnerDropKey: String?,
        deliveryAck: JSONObject?,
        courseId: String = "",
    ): RunnerTrackingHeartbeatReceipt
}
