/*
 * One checkpoint visit on a course: its order, cumulative and optional segment distance, elevation
 * and visit count.
 */
package com.privitec.racevibe.app

data class PublicCoursePassage(
    val visitId: String,
    val sequence: Int,
    val checkpointId: String,
    val label: String,
    val cumulativeKm: Double,
    val segmentKm: Double?,
    val elevationM: Int,
    val visitOrdinal: Int,
    val visitTotal: Int,
    val isStart: Boolean,
    val isFinish: Boolean,
)
