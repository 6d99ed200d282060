/*
 * Describes a gear catalog's version, source, publish time and item count.
 */
package com.privitec.racevibe.app

data class RunnerGearCatalogMetadata(
    val catalogVersion: String,
    val sourceLabel: String,
    val sourceUrl: String,
    val publishedAtMs: Long,
    val itemCount: Int,
)
