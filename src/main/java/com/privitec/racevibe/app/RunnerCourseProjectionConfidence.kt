/*
 * Only ESTABLISHED counts as established when converted to race progress.
 */
package com.privitec.racevibe.app

enum class RunnerCourseProjectionConfidence {
    ESTABLISHED, OFF_COURSE, STALE
}
