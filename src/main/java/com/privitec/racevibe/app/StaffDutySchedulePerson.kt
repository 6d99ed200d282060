/*
 * One person's optional name, duty label and time span, plus isMe.
 */
package com.privitec.racevibe.app

data class StaffDutySchedulePerson(
  val personName: String?,
  val dutyLabel: String?,
  val isMe: Boolean,
  val fromAtMs: Long?,
  val toAtMs: Long?,
)
