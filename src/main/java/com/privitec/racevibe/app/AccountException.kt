/*
 * Carries an AccountFailure, using the failure's name as the message.
 */
package com.privitec.racevibe.app

class AccountException internal constructor(val failure: AccountFailure) : Exception(failure.name)
