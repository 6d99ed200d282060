/*
 * Pairs an event slug with a received-at timestamp in milliseconds.
 */
package com.privitec.racevibe.app

data class StaffDutyScheduleOfflineDoor(
  val eventSlug: String,
  val receivedAtMs: Long,
)
