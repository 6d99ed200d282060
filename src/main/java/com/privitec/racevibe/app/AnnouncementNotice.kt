/*
 * Describes one announcement revision and the time window in which it is active.
 */
package com.privitec.racevibe.app

data class AnnouncementNotice(
    val key: AnnouncementKey,
    val type: AnnouncementType,
    val priority: Int,
    val title: String,
    val body: String,
    val deeplink: String?,
    val startsAtMs: Long,
    val endsAtMs: Long,
    val repeatAfterMs: Long?,
) {
  /**
   * The window is half-open: it includes startsAtMs and excludes endsAtMs.
   */
  fun isActive(nowMs: Long): Boolean = startsAtMs <= nowMs && nowMs < endsAtMs
}
