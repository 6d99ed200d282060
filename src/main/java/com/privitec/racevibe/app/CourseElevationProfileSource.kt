/*
 * Maps a course summary to its elevation profile, or null; None always returns null.
 */
package com.privitec.racevibe.app

fun interface CourseElevationProfileSource {
    fun profile(course: PublicCourseSummary): CourseElevationProfile?

    companion object {
        val None = CourseElevationProfileSource { null }
    }
}
