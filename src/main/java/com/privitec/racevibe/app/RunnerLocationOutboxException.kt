/*
 * Carries an outbox failure; its message is the failure's name.
 */
package com.privitec.racevibe.app

internal class RunnerLocationOutboxException(
    val failure: RunnerLocationOutboxFailure,
) : Exception(failure.name)
