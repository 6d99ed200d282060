/*
 * Keeps the latest race metrics snapshot; each record call takes the current pending count and
 * clock time alongside its update, and clear removes the stored data.
 */
package com.privitec.racevibe.app

interface RunnerRaceMetricsStore {
    fun load(): RunnerRaceMetricsSnapshot?
    fun recordSample(
        sample: RunnerLocationSampleInput,
        pendingSampleCount: Int,
        nowMs: Long,
    )
    fun recordServerCommit(
        receipt: RunnerLocationUploadReceipt,
        pendingSampleCount: Int,
        nowMs: Long,
    )
    fun recordState(
        state: RunnerRaceTrackingState,
        pendingSampleCount: Int,
        nowMs: Long,
    )
    fun clear()
}
