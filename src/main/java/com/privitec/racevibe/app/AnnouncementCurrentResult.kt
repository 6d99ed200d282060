package com.privitec.racevibe.app

/**
 * Result of fetching the current announcements: an [Updated] snapshot with its ETag, or
 * [NotModified] when the snapshot matching If-None-Match is unchanged.
 */
sealed interface AnnouncementCurrentResult {
    data class Updated(val snapshot: AnnouncementSnapshot, val etag: String?) : AnnouncementCurrentResult
    data object NotModified : AnnouncementCurrentResult
}
