package com.privitec.racevibe.app

/**
 * CURRENT_VERIFIED is the copy just installed and verified; PREVIOUS_VERIFIED is an older verified
 * copy (a fallback, a race lease or a recovered record).
 */
internal enum class RunnerCourseProvenance {
    CURRENT_VERIFIED,
    PREVIOUS_VERIFIED,
}
