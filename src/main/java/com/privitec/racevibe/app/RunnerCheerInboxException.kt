/*
 * Carries a RunnerCheerInboxFailure and uses its name as the exception message.
 */
package com.privitec.racevibe.app

class RunnerCheerInboxException(val failure: RunnerCheerInboxFailure) : Exception(failure.name)
