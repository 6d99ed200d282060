/*
 * Holds one timestamped position fix with its horizontal accuracy.
 */
package com.privitec.racevibe.app

data class RunnerLocationSampleInput(
    val timestampMs: Long,
    val latitude: Double,
    val longitude: Double,
    val horizontalAccuracy: Double,
)
