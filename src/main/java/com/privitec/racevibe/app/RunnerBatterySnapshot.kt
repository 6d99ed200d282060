/*
 * Holds a timed battery reading with nullable charging and low-power flags.
 */
package com.privitec.racevibe.app

internal data class RunnerBatterySnapshot(
    val percent: Int,
    val charging: Boolean?,
    val lowPowerMode: Boolean?,
    val measuredAtMs: Long,
)
