/*
 * Decides whether a verified staff record can be used for a given account.
 */
package com.privitec.racevibe.app

object HomeVerifiedStaffPolicy {

    /**
     * True only on an exact accountRef match, a valid event slug, a non-blank display name of at
     * most 200 chars and a non-blank role title of at most 80 chars; a 201-char name is rejected.
     */
    fun accepted(staff: HomeVerifiedStaff, accountRef: String): Boolean =
        staff.accountRef == accountRef &&
            EventCatalogDecoder.validEventSlug(staff.eventId) &&
            staff.displayName.isNotBlank() &&
            staff.displayName.length <= 200 &&
            staff.roleTitle.isNotBlank() &&
            staff.roleTitle.length <= 80
}
