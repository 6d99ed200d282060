/*
 * Reasons a runner start can be refused, as reported by the start gate.
 */
package com.privitec.racevibe.app

public enum class RunnerStartBlocker {
    SIGN_IN_REQUIRED,
    ROLE_PROOF_REQUIRED,
    COURSE_NOT_PREPARED,
    LOCATION_SERVICES_DISABLED,
    LOCATION_PERMISSION_REQUIRED,
    NOTIFICATION_PERMISSION_REQUIRED,
}
