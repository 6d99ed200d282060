/*
 * Lists the failure kinds that RunnerCourseException carries to callers.
 */
package com.privitec.racevibe.app

enum class RunnerCourseFailure {
    AUTHENTICATION_REQUIRED,
    INVALID_DESCRIPTOR,
    NOT_PUBLISHED,
    RESPONSE_REJECTED,
    INTEGRITY_MISMATCH,
    STORAGE_UNAVAILABLE,
}
