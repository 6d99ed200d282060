/*
 * Models the four results of acquiring session credentials: obtained on a given attempt, a
 * retryable fault, a final fault, or credentials already current.
 */
package com.privitec.racevibe.app

sealed interface PttSessionAcquireOutcome {
    data class Acquired(val credentials: PttSessionCredentials, val attempt: Int) : PttSessionAcquireOutcome
    data class Retry(val fault: PttLiveFault, val attemptsUsed: Int) : PttSessionAcquireOutcome
    data class GivenUp(val fault: PttLiveFault) : PttSessionAcquireOutcome
    data class AlreadyCurrent(val credentials: PttSessionCredentials) : PttSessionAcquireOutcome
}
