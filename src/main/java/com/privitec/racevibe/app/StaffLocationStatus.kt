/*
 * Maps wire strings to location statuses; fromWire returns null when no entry's wire equals the
 * value.
 */
package com.privitec.racevibe.app

enum class StaffLocationStatus(val wire: String) {
    CURRENT("CURRENT"),
    STALE("STALE"),
    NOT_RECEIVED("NOT_RECEIVED");

    companion object {
        fun fromWire(value: Any?): StaffLocationStatus? =
            entries.firstOrNull { it.wire == value }
    }
}
