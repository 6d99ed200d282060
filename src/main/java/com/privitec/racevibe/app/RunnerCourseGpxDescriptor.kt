/*
 * Holds descriptor fields. When RunnerCourseDescriptorDecoder produces it, the identifiers, URI,
 * ranges and digest format have already been checked.
 */
package com.privitec.racevibe.app

import java.net.URI

data class RunnerCourseGpxDescriptor(
    val eventId: String,
    val courseId: String,
    val publicationStatus: String,
    val packageVersion: String,
    val assetUri: URI,
    val byteSize: Int,
    val contentDigest: String,
    val trackPointCount: Int,
    val measuredDistanceKm: Double,
    val sourceUpdatedAt: String,
)
