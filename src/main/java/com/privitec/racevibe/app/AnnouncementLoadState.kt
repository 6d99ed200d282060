/*
 * Names the four load states used for announcements: idle, loading, ready and unavailable.
 */
package com.privitec.racevibe.app

enum class AnnouncementLoadState { IDLE, LOADING, READY, UNAVAILABLE }
