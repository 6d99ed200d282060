/*
 * Whether joining an event is open or by invitation only.
 */
package com.privitec.racevibe.app

enum class EventEntryAccessMode {
    OPEN,
    INVITE_ONLY,
}
