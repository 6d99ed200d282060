/*
 * The stages a screen's event-detail loading can be in.
 */
package com.privitec.racevibe.app

enum class EventDetailLoadState {
    IDLE,
    LOADING,
    READY,
    OFFLINE,
    ERROR,
}
