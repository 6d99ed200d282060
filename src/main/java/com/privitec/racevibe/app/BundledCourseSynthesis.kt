/*
 * Builds a course summary for an accessible event, or null; None always yields no course.
 */
package com.privitec.racevibe.app

fun interface BundledCourseSynthesis {
    fun course(event: AccessibleEvent): PublicCourseSummary?

    companion object {
        val None: BundledCourseSynthesis = BundledCourseSynthesis { null }
    }
}
