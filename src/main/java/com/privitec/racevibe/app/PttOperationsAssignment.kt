/*
 * Records an assignment reference, its role, and the claim time in milliseconds.
 */
package com.privitec.racevibe.app

data class PttOperationsAssignment(
    val assignmentRef: String,
    val role: PttAssignmentRole,
    val claimedAtMs: Long
)
