/*
 * Exception carrying one RunnerCourseRaceLeaseFailure, with the enum name as its message.
 */
package com.privitec.racevibe.app

internal class RunnerCourseRaceLeaseException(
    val failure: RunnerCourseRaceLeaseFailure,
) : Exception(failure.name)
