package com.privitec.racevibe.app

/**
 * Decides whether an active, account-bound channel must stop: when the member is signed out, the
 * session or access is rejected, or the loaded context no longer unlocks the staff role.
 */
internal object PttAccountSessionRevocationPolicy {
    fun shouldStop(
        shift: PttShiftRuntime.InputSnapshot,
        signedIn: Boolean,
        operations: PttOperationsState,
    ): Boolean {
        if (!shift.active || !shift.accountBound) return false
        if (!signedIn) return true
        // While a load is running, the channel keeps going rather than stopping on an unfinished
        // state.
        if (operations.loading) return false
        return when (operations.failure) {
            PttOperationsFailure.INVALID_SESSION,
            PttOperationsFailure.ACCESS_DENIED,
            PttOperationsFailure.SIGN_IN_REQUIRED,
            -> true
            // Outages and protocol errors alone do not stop the channel. It stops only if a loaded
            // context no longer unlocks the staff role.
            PttOperationsFailure.NOT_DEPLOYED,
            PttOperationsFailure.NETWORK_UNAVAILABLE,
            PttOperationsFailure.SERVICE_UNAVAILABLE,
            PttOperationsFailure.PROTOCOL_VIOLATION,
            null,
            -> operations.context?.let { !FieldVoiceAvailability.staffRoleUnlocked(it) } ?: false
        }
    }
}
