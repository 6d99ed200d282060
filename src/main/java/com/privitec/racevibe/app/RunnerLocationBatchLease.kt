/*
 * One acquired upload batch: its sequence range, point count and encoded body.
 */
package com.privitec.racevibe.app

internal data class RunnerLocationBatchLease(
    val batchId: String,
    val firstSequence: Long,
    val lastSequence: Long,
    val pointCount: Int,
    val body: ByteArray,
)
