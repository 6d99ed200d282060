/*
 * Wraps a SupporterFailure so it can be thrown; the message is the failure's name.
 */
package com.privitec.racevibe.app

class SupporterException(val failure: SupporterFailure) : Exception(failure.name)
