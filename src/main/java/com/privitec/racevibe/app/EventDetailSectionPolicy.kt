/*
 * Builds the section list from a decoded detail: overview and participate always come first, then
 * a course list, or a pending placeholder when no courses are present.
 */
package com.privitec.racevibe.app

internal object EventDetailSectionPolicy {
    fun sections(detail: PublicEventDetail): List<EventDetailSection> = listOf(
        EventDetailSection.OVERVIEW,
        EventDetailSection.PARTICIPATE,
        if (detail.courses.isEmpty()) {
            EventDetailSection.COURSE_PENDING
        } else {
            EventDetailSection.COURSES
        },
    )
}
