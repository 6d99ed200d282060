/*
 * Maps wire strings to timing modes; fromWire returns null when no entry's wire equals the value.
 */
package com.privitec.racevibe.app

enum class StaffDutyScheduleTimingMode(val wire: String) {
    SCHEDULED("SCHEDULED"),
    UNTIMED("UNTIMED");

    companion object {
        fun fromWire(value: Any?): StaffDutyScheduleTimingMode? =
            entries.firstOrNull { it.wire == value }
    }
}
