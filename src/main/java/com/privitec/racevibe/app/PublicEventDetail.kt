/*
 * Pairs one event summary with the summaries of its public courses.
 */
package com.privitec.racevibe.app

data class PublicEventDetail(
    val event: EventSummary,
    val courses: List<PublicCourseSummary>,
)
