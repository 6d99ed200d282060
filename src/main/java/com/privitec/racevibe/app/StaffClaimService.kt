/*
 * Performs a staff claim with a token, returning a receipt or throwing StaffClaimException.
 */
package com.privitec.racevibe.app

interface StaffClaimService {
    @Throws(StaffClaimException::class)
    fun claimStaff(
        staffLoginId: String,
        claimCode: String,
        last4: String,
        token: String,
    ): StaffClaimReceipt
}
