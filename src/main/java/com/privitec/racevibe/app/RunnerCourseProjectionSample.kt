package com.privitec.racevibe.app

/** A fully timestamped fix. A missing instant is not representable. */
internal data class RunnerCourseProjectionSample(
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracyMeters: Double,
    val capturedAtMs: Long,
)
