/*
 * Lists the ways a runner tracking lifecycle operation can fail, as a sealed set, so a when over
 * it must handle every case.
 */
package com.privitec.racevibe.app

sealed interface RunnerTrackingLifecycleFailure {
    data object FEATURE_UNAVAILABLE : RunnerTrackingLifecycleFailure
    data object INVALID_SESSION : RunnerTrackingLifecycleFailure
    data object STAFF_AUTHORIZATION_REQUIRED : RunnerTrackingLifecycleFailure
    data object VERIFICATION_REQUIRED : RunnerTrackingLifecycleFailure
    data object INVALID_BINDING : RunnerTrackingLifecycleFailure
    data object DUTY_SESSION_CONFLICT : RunnerTrackingLifecycleFailure
    data object IDEMPOTENCY_CONFLICT : RunnerTrackingLifecycleFailure
    /**
     * Unlike the other cases, this one carries data: acceptedThroughSequence, a Long sequence
     * number.
     */
    data class FINAL_DRAIN_INCOMPLETE(val acceptedThroughSequence: Long) : RunnerTrackingLifecycleFailure
    data object RESPONSE_REJECTED : RunnerTrackingLifecycleFailure
    data object SERVICE_UNAVAILABLE : RunnerTrackingLifecycleFailure
}
