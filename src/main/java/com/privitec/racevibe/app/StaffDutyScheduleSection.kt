package com.privitec.racevibe.app

/** Sections of the flattened schedule. */
enum class StaffDutyScheduleSection { TIMELINE, PENDING, UNTIMED }
