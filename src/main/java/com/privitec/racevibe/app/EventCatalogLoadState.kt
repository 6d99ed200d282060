/*
 * Enumerates the five states a catalog load can report.
 */
package com.privitec.racevibe.app

enum class EventCatalogLoadState {
    IDLE,
    LOADING,
    READY,
    OFFLINE,
    ERROR,
}
