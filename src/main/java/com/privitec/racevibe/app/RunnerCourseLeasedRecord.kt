/*
 * Stores a course asset's version, digest, size and track point count. isWellFormed applies the
 * decoder's format rules to the record itself, and matches compares given bytes against it.
 */
package com.privitec.racevibe.app

data class RunnerCourseLeasedRecord(
    val packageVersion: String,
    val contentDigest: String,
    val byteSize: Int,
    val trackPointCount: Int,
) {
    fun isWellFormed(): Boolean =
        RunnerCourseDescriptorDecoder.validVersion(packageVersion) &&
            RunnerCourseDescriptorDecoder.validDigest(contentDigest) &&
            byteSize in 1..RunnerCourseDescriptorDecoder.MaximumAssetBytes &&
            trackPointCount in 2..1_000_000

    /**
     * The size check runs first, so a buffer of the wrong length is rejected before any digest or
     * track point counting.
     */
    fun matches(bytes: ByteArray): Boolean =
        bytes.size == byteSize &&
            RunnerCourseAssetIntegrity.digest(bytes) == contentDigest &&
            RunnerCourseAssetIntegrity.trackPointCount(bytes) == trackPointCount
}
