/*
 * Declares the account operations used by the onboarding coordinator, with errors reported by
 * throwing AccountException with an AccountFailure. Default bodies let an implementation supply
 * only login, currentSession, logout and deleteAccount. By default, signupVerificationIsOpen
 * returns false and the other defaulted operations throw NOT_CONFIGURED.
 */
package com.privitec.racevibe.app

import org.json.JSONException

interface AccountService {
    // Whether signup verification requests are currently accepted.
    @Throws(AccountException::class)
    fun signupVerificationIsOpen(): Boolean = false

    @Throws(AccountException::class)
    fun requestSignupVerification(email: String): Unit =
        throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class)
    fun confirmSignupVerification(
        email: String,
        code: String,
    ): SignupVerificationGrant = throw AccountException(AccountFailure.NOT_CONFIGURED)

    /**
     * verificationToken is nullable, matching signupToken, which returns null when no valid grant
     * is held.
     */
    @Throws(AccountException::class)
    fun signup(
        email: String,
        password: String,
        displayName: String,
        consents: SignupConsentAnswers,
        verificationToken: String?,
    ): AccountCredential = throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class)
    fun login(
        email: String,
        password: String,
    ): AccountCredential

    @Throws(AccountException::class)
    fun requestPasswordReset(email: String): Unit =
        throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class)
    fun confirmPasswordReset(
        email: String,
        code: String,
        password: String,
    ): Unit = throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class)
    fun currentSession(token: String): AccountSummary

    /**
     * Also declares org.json's JSONException, as deleteAccount does.
     */
    @Throws(AccountException::class, JSONException::class)
    fun updateDisplayName(
        displayName: String,
        token: String,
    ): AccountSummary = throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class)
    fun logout(token: String)

    @Throws(AccountException::class, JSONException::class)
    fun deleteAccount(token: String)
}
