/*
 * Classifies one projection result: adopted or reanchored at a km, or ignored, keeping the km or
 * off-course meters where a case carries one.
 */
package com.privitec.racevibe.app

internal sealed interface RunnerCourseProjectionOutcome {
    data class Adopted(val km: Double) : RunnerCourseProjectionOutcome
    data class Reanchored(val km: Double) : RunnerCourseProjectionOutcome
    data class IgnoredOutOfWindow(val km: Double) : RunnerCourseProjectionOutcome
    data class IgnoredOffCourse(val meters: Double?) : RunnerCourseProjectionOutcome
    data object IgnoredOutOfOrder : RunnerCourseProjectionOutcome
    data object IgnoredAccuracy : RunnerCourseProjectionOutcome
    data object IgnoredInvalid : RunnerCourseProjectionOutcome
}
