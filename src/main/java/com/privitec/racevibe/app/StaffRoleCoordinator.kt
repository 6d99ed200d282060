/*
 * Caches staff roles by event id, filled by load from StaffRoleService and readable concurrently
 * through roles and role. A StaffRoleException during load evicts that event's cached entry.
 */
package com.privitec.racevibe.app

import java.util.concurrent.ConcurrentHashMap

class StaffRoleCoordinator(private val service: StaffRoleService) {
    private val values = ConcurrentHashMap<String, ScopedStaffRole>()

    fun roles(): List<ScopedStaffRole> = values.values.toList()

    fun role(eventId: String): ScopedStaffRole? = values[eventId]

    @Throws(StaffRoleException::class)
    fun load(accountRef: String, eventId: String, token: String): StaffRoleSummary {
        // Malformed account refs or event slugs are rejected before any service call.
        if (!AccountIdentifier.isAccountRef(accountRef) || !RunnerIdentityDecoder.validSlug(eventId)) {
            throw StaffRoleException(StaffRoleFailure.RESPONSE_REJECTED)
        }
        return try {
            val summary = service.staffRoleSelf(eventId, token)
            // A summary for a different event is treated as a rejected response.
            if (summary.eventId != eventId) {
                throw StaffRoleException(StaffRoleFailure.RESPONSE_REJECTED)
            }
            // A null role means no assignment, so the cached entry is dropped.
            if (summary.role == null) {
                values.remove(eventId)
            } else {
                values[eventId] = ScopedStaffRole(accountRef, summary)
            }
            summary
        } catch (error: StaffRoleException) {
            values.remove(eventId)
            throw error
        }
    }

    fun clear() {
        values.clear()
    }
}
