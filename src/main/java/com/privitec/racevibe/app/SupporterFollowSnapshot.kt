/*
 * Holds a decoded follow response: event id, public refs and the supporter window.
 */
package com.privitec.racevibe.app

data class SupporterFollowSnapshot(
    val eventId: String,
    val publicRefs: List<String>,
    val supporterWindow: SupporterWindow
)
