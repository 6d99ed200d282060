/*
 * Sections an event-detail screen can show.
 */
package com.privitec.racevibe.app

internal enum class EventDetailSection {
    OVERVIEW,
    PARTICIPATE,
    COURSE_PENDING,
    COURSES,
}
