/*
 * Tracking phases that choose notification titles and whether the elapsed clock runs.
 */
package com.privitec.racevibe.app

enum class RunnerTrackingNotificationPhase {
    ACTIVE,
    OFFLINE_STORED,
    FINISHING,
    COMPLETED,
    ATTENTION,
}
