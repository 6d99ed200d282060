/*
 * Snapshot source status parsed from wire strings; fromWire returns null for any unmatched value,
 * including null.
 */
package com.privitec.racevibe.app

enum class StaffRaceProgressSourceStatus(val wire: String) {
    CURRENT("CURRENT"),
    PARTIAL("PARTIAL");

    companion object {
        fun fromWire(value: Any?): StaffRaceProgressSourceStatus? =
            entries.firstOrNull { it.wire == value }
    }
}
