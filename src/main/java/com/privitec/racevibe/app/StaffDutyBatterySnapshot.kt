/*
 * Battery state; percent is nullable, so a reading may be absent.
 */
package com.privitec.racevibe.app

data class StaffDutyBatterySnapshot(
    val percent: Int?,
    val charging: Boolean,
    val lowPowerMode: Boolean,
)
