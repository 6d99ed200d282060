/*
 * Identifies one tracking session. sessionEpoch defaults to a newly generated epoch for each
 * instance.
 */
package com.privitec.racevibe.app

data class RunnerLocationOutboxBinding(
    val accountRef: String,
    val eventId: String,
    val courseId: String,
    val sessionRef: String,
    val deviceId: String,
    val startedAtMs: Long,
    val sessionEpoch: String = AccountSessionEpoch.generate(),
)
