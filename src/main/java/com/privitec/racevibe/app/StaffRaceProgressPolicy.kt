/*
 * Builds the race-progress presentation from a load flag, optional snapshot and failure, a
 * requested course and the current time. A requested course survives only if the snapshot lists
 * it; otherwise defaultCourseId picks one.
 */
package com.privitec.racevibe.app

object StaffRaceProgressPolicy {
    /**
     * 240_000 ms is four minutes.
     */
    const val SnapshotStaleAfterMs: Long = 240_000

    /**
     * Most active runners first, then most active plus finished, then lowest course id; null
     * without courses.
     */
    fun defaultCourseId(snapshot: StaffRaceProgressSnapshot?): String? =
        snapshot?.courses.orEmpty()
            .sortedWith(
                compareByDescending<StaffCourseProgress> { it.activeCount }
                    .thenByDescending { it.activeCount + it.finishedCount }
                    .thenBy { it.courseId },
            )
            .firstOrNull()
            ?.courseId

    fun present(
        loading: Boolean,
        snapshot: StaffRaceProgressSnapshot?,
        failure: StaffRaceProgressFailure?,
        selectedCourseId: String?,
        nowMs: Long,
    ): StaffRaceProgressPresentation {
        // Clamped to 0 if generatedAtMs is ahead of nowMs.
        val age = snapshot?.let { (nowMs - it.generatedAtMs).coerceAtLeast(0) }
        val selected =
            selectedCourseId
                ?.takeIf { candidate -> snapshot?.courses.orEmpty().any { it.courseId == candidate } }
                ?: defaultCourseId(snapshot)
        val selectedProgress = snapshot?.courses.orEmpty().firstOrNull { it.courseId == selected }
        // Confirmed empty needs a snapshot, no failure, and a selected course with zero active and
        // finished.
        return StaffRaceProgressPresentation(
            loading = loading,
            snapshot = snapshot,
            failure = failure,
            selectedCourseId = selected,
            ageMs = age,
            stale = age != null && age > SnapshotStaleAfterMs,
            confirmedEmpty =
                snapshot != null &&
                    failure == null &&
                    selectedProgress != null &&
                    selectedProgress.activeCount == 0 &&
                    selectedProgress.finishedCount == 0,
        )
    }

    /**
     * Truncates, so 119_999 ms gives 1.
     */
    fun relativeAgeMinutes(ageMs: Long): Long = (ageMs / 60_000).coerceAtLeast(0)
}
