/*
 * Lists the runner states the home projection can report for an event.
 */
package com.privitec.racevibe.app

enum class HomeRunnerState {
    COURSE_REQUIRED,
    READY,
    STARTING,
    ACTIVE,
    FINISHING,
    FINISHED,
    ERROR,
}
