/*
 * Tracks the progress of the staff role check: in-progress checks, a claim prompt that may carry a
 * failure or mismatch, and a confirmed role with radio access, identity and duty details.
 */
package com.privitec.racevibe.app

sealed interface StaffFieldRoleState {
    data object Checking : StaffFieldRoleState
    data object Claiming : StaffFieldRoleState
    data object Unavailable : StaffFieldRoleState
    data class Claim(
        val failure: StaffClaimFailure? = null,
        val mismatch: Boolean = false,
    ) : StaffFieldRoleState

    data class Confirmed(
        val role: StaffRoleClass,
        val canUseRadio: Boolean,
        val staffLoginId: String?,
        val displayName: String?,
        val duty: StaffDutyPresentation,
    ) : StaffFieldRoleState
}
