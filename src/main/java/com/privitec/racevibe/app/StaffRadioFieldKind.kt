/*
 * Seven kinds a staff radio field can report, from DISCONNECTED to FAILED.
 */
package com.privitec.racevibe.app

enum class StaffRadioFieldKind {
    DISCONNECTED,
    CONNECTING,
    LISTENING,
    REQUESTING,
    RECEIVING,
    TRANSMITTING,
    FAILED,
}
