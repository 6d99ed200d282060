/*
 * Drives signup email verification and password reset against an AccountService. It keeps a public
 * verificationState plus the most recent failure. Call checkAvailability first so the state
 * becomes OPEN, then requestSignupVerification, then confirmSignupVerification, which stores a
 * grant with a deadline; signupToken then hands out that grant's token. Service calls run outside
 * the object's monitor. The shared state is checked before and after each call, and emailRevision
 * is bumped by each form edit and by clear(). A result that returns after the address has changed
 * is discarded as SIGNUP_VERIFICATION_REQUIRED.
 */
package com.privitec.racevibe.app

class AccountOnboardingCoordinator(
    private val service: AccountService,
    private val elapsedRealtimeMs: () -> Long,
) {
    var verificationState = SignupVerificationState.UNKNOWN
        private set
    var failure: AccountFailure? = null
        private set

    /**
     * verifiedEmail is the normalized address a code was requested for. latestSignupEmailRaw is
     * the unnormalized text last seen in the form.
     */
    private var verifiedEmail: String? = null
    private var latestSignupEmailRaw: String? = null
    private var emailRevision: Long = 0
    private var verificationGrant: SignupVerificationGrant? = null
    /**
     * Measured on the elapsedRealtimeMs clock, not wall time.
     */
    private var verificationDeadlineMs: Long? = null

    fun beginAvailabilityCheck() {
        clearGrant()
        verificationState = SignupVerificationState.CHECKING
        failure = null
    }

    /**
     * Blocks on the service. An AccountException yields UNAVAILABLE and records its failure
     * instead of propagating.
     */
    fun checkAvailability(): SignupVerificationState {
        beginAvailabilityCheck()
        verificationState = try {
            if (service.signupVerificationIsOpen()) {
                SignupVerificationState.OPEN
            } else {
                SignupVerificationState.CLOSED
            }
        } catch (exception: AccountException) {
            failure = exception.failure
            SignupVerificationState.UNAVAILABLE
        }
        return verificationState
    }

    fun requestSignupVerification(email: String): AccountActionOutcome {
        val normalizedEmail = AccountInputPolicy.email(email)
            ?: return failed(AccountFailure.INVALID_INPUT)
        // A changed address invalidates an already-granted or in-flight request.
        val requestEmailRevision: Long
        synchronized(this) {
            // REQUESTED is allowed here, so a code can be requested again for the same address.
            if (verificationState !in VerificationControlStates) {
                return failed(AccountFailure.SIGNUP_VERIFICATION_UNAVAILABLE)
            }
            // If no form text has been recorded yet, this email becomes the latest one without
            // bumping the revision.
            latestSignupEmailRaw?.let { latest ->
                if (AccountInputPolicy.email(latest) != normalizedEmail) {
                    return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
                }
            } ?: run {
                latestSignupEmailRaw = email
            }
            // Clearing verifiedEmail makes confirmSignupVerification fail until this new request
            // succeeds.
            clearGrant()
            requestEmailRevision = emailRevision
        }
        return try {
            service.requestSignupVerification(normalizedEmail)
            synchronized(this) {
                if (
                    requestEmailRevision != emailRevision ||
                    latestSignupEmailRaw?.let(AccountInputPolicy::email) != normalizedEmail
                ) {
                    return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
                }
                verifiedEmail = normalizedEmail
                verificationState = SignupVerificationState.REQUESTED
                failure = null
                AccountActionOutcome.Success
            }
        } catch (exception: AccountException) {
            synchronized(this) {
                if (requestEmailRevision != emailRevision) {
                    return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
                }
                // Only SIGNUP_VERIFICATION_UNAVAILABLE changes the state. Other failures are just
                // recorded.
                if (exception.failure == AccountFailure.SIGNUP_VERIFICATION_UNAVAILABLE) {
                    clearGrant()
                    verificationState = SignupVerificationState.UNAVAILABLE
                }
                failed(exception.failure)
            }
        }
    }

    fun confirmSignupVerification(
        email: String,
        code: String,
    ): AccountActionOutcome {
        val normalizedEmail = AccountInputPolicy.email(email)
            ?: return failed(AccountFailure.INVALID_INPUT)
        val normalizedCode = AccountInputPolicy.verificationCode(code)
            ?: return failed(AccountFailure.INVALID_INPUT)
        // Captures the revision only if this exact address was requested and is still what the
        // form shows.
        val confirmEmailRevision = synchronized(this) {
            if (
                verificationState == SignupVerificationState.REQUESTED &&
                verifiedEmail == normalizedEmail &&
                latestSignupEmailRaw?.let(AccountInputPolicy::email) == normalizedEmail
            ) {
                emailRevision
            } else {
                return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
            }
        }
        return try {
            val grant = service.confirmSignupVerification(normalizedEmail, normalizedCode)
            val deadline = try {
                // For example, an elapsed time of 1000 and an expiresInMs of 600000 give a
                // deadline of 601000. An overflow returns RESPONSE_REJECTED without storing the
                // grant.
                Math.addExact(elapsedRealtimeMs(), grant.expiresInMs)
            } catch (exception: ArithmeticException) {
                return failed(AccountFailure.RESPONSE_REJECTED)
            }
            synchronized(this) {
                if (
                    confirmEmailRevision != emailRevision ||
                    latestSignupEmailRaw?.let(AccountInputPolicy::email) != normalizedEmail
                ) {
                    return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
                }
                verificationGrant = grant
                verificationDeadlineMs = deadline
                verificationState = SignupVerificationState.VERIFIED
                failure = null
                AccountActionOutcome.Success
            }
        } catch (exception: AccountException) {
            synchronized(this) {
                if (confirmEmailRevision != emailRevision) {
                    return failed(AccountFailure.SIGNUP_VERIFICATION_REQUIRED)
                }
                if (exception.failure == AccountFailure.SIGNUP_VERIFICATION_UNAVAILABLE) {
                    clearGrant()
                    verificationState = SignupVerificationState.UNAVAILABLE
                }
                failed(exception.failure)
            }
        }
    }

    // While signup verification is closed, a grant from an earlier open check is never returned.
    fun signupToken(email: String): String? {
        // An email mismatch and an expiry both reset the state to OPEN with different failures.
        // Reaching the deadline exactly already counts as expired.
        if (verificationState == SignupVerificationState.CLOSED) return null
        val normalizedEmail = AccountInputPolicy.email(email) ?: return null
        val grant = verificationGrant ?: return null
        val deadline = verificationDeadlineMs ?: return null
        if (verifiedEmail != normalizedEmail) {
            clearGrant()
            verificationState = SignupVerificationState.OPEN
            failure = AccountFailure.SIGNUP_VERIFICATION_REQUIRED
            return null
        }
        if (elapsedRealtimeMs() >= deadline) {
            clearGrant()
            verificationState = SignupVerificationState.OPEN
            failure = AccountFailure.VERIFICATION_CODE_EXPIRED
            return null
        }
        return grant.token
    }

    @Synchronized
    fun signupEmailChanged(raw: String) {
        if (raw == latestSignupEmailRaw) return
        latestSignupEmailRaw = raw
        emailRevision += 1
        // OPEN, CLOSED and the other states are left as they are.
        if (verificationState in SignupVerifiedStates) {
            clearGrant()
            verificationState = SignupVerificationState.OPEN
            failure = AccountFailure.SIGNUP_VERIFICATION_REQUIRED
        }
    }

    /**
     * Unlike signupEmailChanged, this leaves emailRevision and latestSignupEmailRaw unchanged.
     */
    fun requireSignupVerification() {
        clearGrant()
        verificationState = SignupVerificationState.OPEN
        failure = AccountFailure.SIGNUP_VERIFICATION_REQUIRED
    }

    /**
     * Password reset never reads or changes verificationState. It only updates failure.
     */
    fun requestPasswordReset(email: String): AccountActionOutcome {
        val normalizedEmail = AccountInputPolicy.email(email)
            ?: return failed(AccountFailure.INVALID_INPUT)
        return try {
            service.requestPasswordReset(normalizedEmail)
            failure = null
            AccountActionOutcome.Success
        } catch (exception: AccountException) {
            failed(exception.failure)
        }
    }

    fun confirmPasswordReset(
        email: String,
        code: String,
        password: String,
    ): AccountActionOutcome {
        val normalizedEmail = AccountInputPolicy.email(email)
            ?: return failed(AccountFailure.INVALID_INPUT)
        val normalizedCode = AccountInputPolicy.verificationCode(code)
            ?: return failed(AccountFailure.INVALID_INPUT)
        // All three inputs are validated locally before any service call is made.
        if (!AccountInputPolicy.validPassword(password)) {
            return failed(AccountFailure.INVALID_INPUT)
        }
        return try {
            service.confirmPasswordReset(normalizedEmail, normalizedCode, password)
            failure = null
            AccountActionOutcome.Success
        } catch (exception: AccountException) {
            failed(exception.failure)
        }
    }

    @Synchronized
    fun clear() {
        clearGrant()
        latestSignupEmailRaw = null
        emailRevision += 1
        verificationState = SignupVerificationState.UNKNOWN
        failure = null
    }

    private fun clearGrant() {
        verifiedEmail = null
        verificationGrant = null
        verificationDeadlineMs = null
    }

    /**
     * Each Failed outcome returned by this class goes through this method, so failure tracks the
     * latest failed action.
     */
    private fun failed(next: AccountFailure): AccountActionOutcome.Failed {
        failure = next
        return AccountActionOutcome.Failed(next)
    }

    private companion object {
        /**
         * SignupVerifiedStates are the states an email edit resets. VerificationControlStates are
         * the states in which a code may be requested.
         */
        val SignupVerifiedStates = setOf(
            SignupVerificationState.REQUESTED,
            SignupVerificationState.VERIFIED,
        )
        val VerificationControlStates = setOf(
            SignupVerificationState.OPEN,
            SignupVerificationState.REQUESTED,
        )
    }
}
