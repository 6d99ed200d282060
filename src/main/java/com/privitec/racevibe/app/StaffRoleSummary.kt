/*
 * Decoded staff role for one event; role is null when none is assigned.
 */
package com.privitec.racevibe.app

data class StaffRoleSummary(
    val eventId: String,
    val role: StaffRoleClass?,
    val canUseRadio: Boolean,
)
