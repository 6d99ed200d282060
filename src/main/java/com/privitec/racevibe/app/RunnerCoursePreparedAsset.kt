/*
 * Carries a prepared course file with its package version and provenance.
 */
package com.privitec.racevibe.app

import java.io.File

internal data class RunnerCoursePreparedAsset(
    val file: File,
    val packageVersion: String,
    val provenance: RunnerCourseProvenance,
)
