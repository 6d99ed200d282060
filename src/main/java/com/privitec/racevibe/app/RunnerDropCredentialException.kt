/*
 * Exception carrying one RunnerDropCredentialFailure, with the enum name as its message.
 */
package com.privitec.racevibe.app

internal class RunnerDropCredentialException(
    val failure: RunnerDropCredentialFailure,
) : Exception(failure.name)
