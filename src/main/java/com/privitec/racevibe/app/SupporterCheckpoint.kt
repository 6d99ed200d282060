/*
 * Immutable pair of a checkpoint identifier and its display label.
 */
package com.privitec.racevibe.app

data class SupporterCheckpoint(
    val checkpointId: String,
    val label: String,
)
