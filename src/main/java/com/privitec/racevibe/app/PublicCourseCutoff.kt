/*
 * One checkpoint visit's cutoff: optional time and policy, plus a day offset.
 */
package com.privitec.racevibe.app

data class PublicCourseCutoff(
    val visitId: String,
    val checkpointId: String,
    val cutOffAt: String?,
    val cutOffDayOffset: Int,
    val cutOffPolicy: String?,
    val isStart: Boolean,
)
