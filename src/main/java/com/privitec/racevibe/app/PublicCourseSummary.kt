/*
 * Headline facts for one course: name, distance label, checkpoint count, source and optional
 * technical baseline.
 */
package com.privitec.racevibe.app

data class PublicCourseSummary(
    val eventId: String,
    val courseId: String,
    val name: String,
    val distanceLabel: String,
    val checkpointCount: Int,
    val sourceLabel: String,
    val sourceUpdatedAt: String,
    val technicalBaseline: PublicTechnicalBaseline?,
)
