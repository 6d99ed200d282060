/*
 * Holds a labelled time range for one checkpoint, kept as strings, with a precision in minutes.
 */
package com.privitec.racevibe.app

data class SupporterEtaWindow(
    val checkpointId: String,
    val label: String,
    val earliestAt: String,
    val latestAt: String,
    val precisionMinutes: Int
)
