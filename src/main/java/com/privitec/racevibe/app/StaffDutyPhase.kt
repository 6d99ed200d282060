package com.privitec.racevibe.app

/**
 * IDLE -> STARTING (start in flight) -> ON_DUTY (service running with a staff binding)
 * -> FINISHING (handoff done, awaiting completion) -> IDLE. ON_DUTY and FINISHING count as on duty.
 */
enum class StaffDutyPhase {
    IDLE,
    STARTING,
    ON_DUTY,
    FINISHING,
}
