/*
 * Staff space detail views with wire names; fromWire falls back to LIST for null or unknown
 * values.
 */
package com.privitec.racevibe.app

enum class StaffSpaceDetail(val wire: String) {
    LIST("list"),
    RADIO("radio"),
    ;

    companion object {
        fun fromWire(value: String?): StaffSpaceDetail = entries.firstOrNull { it.wire == value } ?: LIST
    }
}
