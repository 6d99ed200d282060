/*
 * Backend contract for fetching and verifying a runner's identity; every operation reports errors
 * by throwing RunnerIdentityException.
 */
package com.privitec.racevibe.app

interface RunnerIdentityService {
    @Throws(RunnerIdentityException::class)
    fun runnerSelf(eventId: String, token: String): RunnerIdentity

    /**
     * Both verification calls have defaults that throw SERVICE_UNAVAILABLE, so an implementation
     * supporting only runnerSelf makes verification fail.
     */
    @Throws(RunnerIdentityException::class)
    fun runnerVerificationStatus(
        eventId: String,
        token: String,
    ): RunnerVerificationReceipt =
        throw RunnerIdentityException(RunnerIdentityFailure.SERVICE_UNAVAILABLE)

    @Throws(RunnerIdentityException::class)
    fun verifyRunner(
        eventId: String,
        bib: String,
        last4: String,
        token: String,
        publicProgressVisibility: Boolean? = null,
    ): RunnerVerificationReceipt =
        throw RunnerIdentityException(RunnerIdentityFailure.SERVICE_UNAVAILABLE)
}
