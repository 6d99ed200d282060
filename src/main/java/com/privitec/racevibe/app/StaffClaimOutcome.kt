/*
 * Claim outcomes with their wire strings; fromWire returns null for any string not listed.
 */
package com.privitec.racevibe.app

enum class StaffClaimOutcome(val wire: String) {
    CLAIMED("CLAIMED"),
    ALREADY_CLAIMED("ALREADY_CLAIMED");

    companion object {
        fun fromWire(value: String): StaffClaimOutcome? = entries.firstOrNull { it.wire == value }
    }
}
