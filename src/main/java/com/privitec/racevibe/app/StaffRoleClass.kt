/*
 * Staff role classes with their wire strings; fromWire returns null for any string it does not
 * match exactly.
 */
package com.privitec.racevibe.app

enum class StaffRoleClass(val wire: String) {
    STAFF("STAFF"),
    VOLUNTEER("VOLUNTEER"),
    ;

    companion object {
        fun fromWire(value: String): StaffRoleClass? = entries.firstOrNull { it.wire == value }
    }
}
