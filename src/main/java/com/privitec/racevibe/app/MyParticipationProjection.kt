/*
 * Output of the projection: the view state, the ordered runner and staff rows, and a partial flag.
 */
package com.privitec.racevibe.app

data class MyParticipationProjection(
    val state: MyParticipationState,
    val runners: List<MyRunnerParticipation>,
    val staff: List<HomeStaffSummary>,
    val partial: Boolean,
)
