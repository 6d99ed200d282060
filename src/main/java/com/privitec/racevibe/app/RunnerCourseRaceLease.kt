/*
 * Record of one held course lease, tying owner, event, course and package version to its digest,
 * size, acquisition time and file.
 */
package com.privitec.racevibe.app

import java.io.File

data class RunnerCourseRaceLease(
    val leaseId: String,
    val ownerAccountRef: String,
    val eventId: String,
    val courseId: String,
    val packageVersion: String,
    val contentDigest: String,
    val byteSize: Int,
    val trackPointCount: Int,
    val acquiredAtMs: Long,
    val file: File,
)
