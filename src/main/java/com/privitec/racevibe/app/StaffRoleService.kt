/*
 * Fetches the caller's own staff role summary for an event and throws StaffRoleException on
 * failure.
 */
package com.privitec.racevibe.app

interface StaffRoleService {
    @Throws(StaffRoleException::class)
    fun staffRoleSelf(eventId: String, token: String): StaffRoleSummary
}
