/*
 * Contract for fetching the current announcements, optionally conditioned on an ifNoneMatch tag,
 * and for sending acknowledgement receipts. Both calls take an optional token.
 */
package com.privitec.racevibe.app

import org.json.JSONException

interface AnnouncementService {
    @Throws(AnnouncementException::class)
    fun currentAnnouncements(
        ifNoneMatch: String?,
        token: String?,
    ): AnnouncementCurrentResult

    @Throws(AnnouncementException::class, JSONException::class)
    fun acknowledgeAnnouncements(
        receipts: List<AnnouncementAckReceipt>,
        token: String?,
    )
}
