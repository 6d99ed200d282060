/*
 * Runner race status parsed from wire strings; fromWire yields null when nothing matches.
 */
package com.privitec.racevibe.app

enum class StaffRaceStatus(val wire: String) {
    ACTIVE("ACTIVE"),
    FINISHED("FINISHED");

    companion object {
        fun fromWire(value: Any?): StaffRaceStatus? = entries.firstOrNull { it.wire == value }
    }
}
