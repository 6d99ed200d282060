/*
 * Wraps a moderation failure so it can be thrown; the failure's name becomes the message.
 */
package com.privitec.racevibe.app

class RunnerCheerModerationException(val failure: RunnerCheerModerationFailure) : Exception(failure.name)
