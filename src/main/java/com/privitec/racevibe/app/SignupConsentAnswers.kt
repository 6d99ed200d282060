/*
 * Holds the four consent answers given at signup and reports whether all of them are granted.
 */
package com.privitec.racevibe.app

/** Local signup consent answers. */
data class SignupConsentAnswers(
    val age14OrOver: Boolean,
    val termsOfService: Boolean,
    val privacyPolicy: Boolean,
    val locationBasedService: Boolean,
) {
    /**
     * True only when all four answers are true, so any single false answer makes it false.
     */
    val grantsAllRequired: Boolean
        get() = age14OrOver && termsOfService && privacyPolicy && locationBasedService

    companion object {
        const val Version = "2026-09-03-signup-v1"
    }
}
