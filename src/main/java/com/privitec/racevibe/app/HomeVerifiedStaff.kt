/*
 * Holds a staff record bound to an account reference, which HomeVerifiedStaffPolicy.accepted
 * compares against a caller's account.
 */
package com.privitec.racevibe.app

data class HomeVerifiedStaff(
    val accountRef: String,
    val eventId: String,
    val displayName: String,
    val roleTitle: String
)
