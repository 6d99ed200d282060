/*
 * Pairs a staff role summary with the account reference it belongs to.
 */
package com.privitec.racevibe.app

data class ScopedStaffRole(
    val accountRef: String,
    val summary: StaffRoleSummary,
)
