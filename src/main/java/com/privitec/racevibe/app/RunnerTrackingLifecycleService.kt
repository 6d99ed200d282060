/*
 * Defines how a runner tracking session is started and finished; finish takes a receipt of the
 * type that start returns.
 */
package com.privitec.racevibe.app

import org.json.JSONException

interface RunnerTrackingLifecycleService {
    @Throws(RunnerTrackingLifecycleException::class, JSONException::class)
    fun start(eventId: String, courseId: String, clientRequestId: String, token: String): RunnerTrackingSessionReceipt

    @Throws(RunnerTrackingLifecycleException::class)
    fun finish(
        eventId: String,
        courseId: String,
        sessionReceipt: RunnerTrackingSessionReceipt,
        expectedFinalSequence: Long,
        clientRequestId: String,
        token: String,
    ): RunnerTrackingFinishReceipt
}
