/*
 * Immutable view state built by StaffRaceProgressPolicy.present; selectedCourse looks up the
 * chosen course in the snapshot, giving null if absent.
 */
package com.privitec.racevibe.app

data class StaffRaceProgressPresentation(
    val loading: Boolean,
    val snapshot: StaffRaceProgressSnapshot?,
    val failure: StaffRaceProgressFailure?,
    val selectedCourseId: String?,
    val ageMs: Long?,
    val stale: Boolean,
    val confirmedEmpty: Boolean,
) {
    val selectedCourse: StaffCourseProgress?
        get() = snapshot?.courses?.firstOrNull { it.courseId == selectedCourseId }
}
