package com.privitec.racevibe.app

/** Snapshot for the **Now** card of the staff duty schedule. */
data class StaffDutyScheduleNowCard(
  val cap: StaffDutyScheduleCap,
  val placeLabel: String,
  val fromAtMs: Long?,
  val fromKindLabel: String?,
  val toAtMs: Long?,
  val toKindLabel: String?,
  val dutyLabel: String?,
  val startsInMs: Long?,
  val referenceAtMs: Long,
)
