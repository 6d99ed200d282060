/*
 * Maps wire strings to schedule time uses; fromWire returns null when no entry's wire equals the
 * value.
 */
package com.privitec.racevibe.app

enum class StaffDutyScheduleTimeUse(val wire: String) {
    ANCHOR("ANCHOR"),
    DUTY_FROM("DUTY_FROM"),
    DUTY_TO("DUTY_TO");

    companion object {
        fun fromWire(value: Any?): StaffDutyScheduleTimeUse? =
            entries.firstOrNull { it.wire == value }
    }
}
