/*
 * Uploads an encoded location batch with its expected point count and last sequence.
 */
package com.privitec.racevibe.app

interface RunnerLocationBatchUploadService {
    fun upload(
        body: ByteArray,
        expectedPointCount: Int,
        expectedThroughSequence: Long,
        token: String,
        runnerDropKey: String? = null,
    ): RunnerLocationUploadReceipt
}
