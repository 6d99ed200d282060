/*
 * Reasons sent with a heartbeat when no fresh location is available.
 */
package com.privitec.racevibe.app

enum class RunnerLocationAbsenceReason {
    PERMISSION_DENIED,
    SERVICES_DISABLED,
    NO_FIX,
    ACCURACY_REJECTED,
    PAUSED_BY_OS,
    UNKNOWN,
}
