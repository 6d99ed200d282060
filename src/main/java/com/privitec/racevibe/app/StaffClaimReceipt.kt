/*
 * Claim receipt that StaffClaimContract.receipt builds only after checking every field.
 */
package com.privitec.racevibe.app

data class StaffClaimReceipt(
    val outcome: StaffClaimOutcome,
    val eventId: String,
    val role: StaffRoleClass,
    val staffLoginId: String,
    val claimedAtMs: Long,
)
