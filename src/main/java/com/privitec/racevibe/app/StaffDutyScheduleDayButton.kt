/*
 * Holds one day's start time together with its enabled, selected and today flags.
 */
package com.privitec.racevibe.app

data class StaffDutyScheduleDayButton(
  val dayStartMs: Long,
  val enabled: Boolean,
  val selected: Boolean,
  val today: Boolean,
)
