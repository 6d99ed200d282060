/*
 * Carries a RunnerIdentityFailure as an exception; the message is the constant's name.
 */
package com.privitec.racevibe.app

class RunnerIdentityException(
    val failure: RunnerIdentityFailure,
) : Exception(failure.name)
