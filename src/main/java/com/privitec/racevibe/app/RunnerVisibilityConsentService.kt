/*
 * Fetches a runner's visibility consent answer, possibly null, for a token.
 */
package com.privitec.racevibe.app

internal interface RunnerVisibilityConsentService {
    @Throws(RunnerIdentityException::class)
    fun visibilityConsentAnswer(token: String): Boolean?
}
