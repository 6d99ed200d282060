/*
 * The failure reasons that RunnerCourseRaceLeaseException carries for course race lease
 * operations.
 */
package com.privitec.racevibe.app

internal enum class RunnerCourseRaceLeaseFailure {
    INVALID_REQUEST,
    CONFLICT,
    OWNERSHIP_MISMATCH,
    INVALID_LEASE,
    INTEGRITY_MISMATCH,
    STORAGE_UNAVAILABLE,
}
