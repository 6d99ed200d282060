/*
 * Wraps a RunnerTrackingLifecycleFailure and uses its string form as the exception message.
 */
package com.privitec.racevibe.app

internal class RunnerTrackingLifecycleException(
    val failure: RunnerTrackingLifecycleFailure,
) : Exception(failure.toString())
