/*
 * Lists the eight states a PTT live connection can be in.
 */
package com.privitec.racevibe.app

enum class PttLiveState {
    DISCONNECTED,
    CONNECTING,
    LISTENING,
    REQUESTING_FLOOR,
    TRANSMITTING,
    CHANNEL_BUSY,
    RECOVERING,
    FAILED
}
