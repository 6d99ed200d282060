/*
 * Four named staff duty block conditions; no data or behavior is attached.
 */
package com.privitec.racevibe.app

enum class StaffDutyBlock {
    AUTHORIZATION_REVOKED,
    SESSION_CONFLICT,
    START_UNAVAILABLE,
    FINAL_DRAIN_INCOMPLETE,
}
