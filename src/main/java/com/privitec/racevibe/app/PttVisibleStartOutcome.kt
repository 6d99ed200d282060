/*
 * Results of a visible start; the coordinator's methods never return IDLE.
 */
package com.privitec.racevibe.app

enum class PttVisibleStartOutcome {
    IDLE,
    MICROPHONE_PERMISSION_REQUIRED,
    MICROPHONE_PERMISSION_DENIED,
    START_REQUESTED,
    FOREGROUND_SERVICE_REJECTED,
    STALE_PERMISSION_RESULT_IGNORED,
}
