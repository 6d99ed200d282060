/*
 * Identifies one revision of a notice, with data-class equality over both fields.
 */
package com.privitec.racevibe.app

data class AnnouncementKey(val noticeId: String, val revision: Long)
