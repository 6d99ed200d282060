/*
 * Exception carrying a RunnerVisibilityFailure, with the failure's name as its message.
 */
package com.privitec.racevibe.app

class RunnerVisibilityException(val failure: RunnerVisibilityFailure) : Exception(failure.name)
