/*
 * Holds one runner's verified identity for an event, with optional gear catalog metadata.
 */
package com.privitec.racevibe.app

data class RunnerIdentity(
    val eventId: String,
    val eventDisplayName: String,
    val courseId: String,
    val courseLabel: String,
    val bib: String,
    val verifiedAtMs: Long,
    val gearCatalog: RunnerGearCatalogMetadata?,
)
