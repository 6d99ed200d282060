/*
 * An immutable set of notices tagged with a revision and the time it was generated.
 */
package com.privitec.racevibe.app

data class AnnouncementSnapshot(
    val revision: Long,
    val generatedAtMs: Long,
    val notices: List<AnnouncementNotice>,
)
