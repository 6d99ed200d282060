package com.privitec.racevibe.app

/** A schedule failure carrying its [StaffDutyScheduleFailure]. */
internal class StaffDutyScheduleException(val failure: StaffDutyScheduleFailure) : Exception(failure.name)
