/*
 * Declares seven states a signup verification can be in, with no behavior attached.
 */
package com.privitec.racevibe.app

enum class SignupVerificationState { UNKNOWN, CHECKING, CLOSED, OPEN, REQUESTED, VERIFIED, UNAVAILABLE }
