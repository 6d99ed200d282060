/*
 * Maps a wire string to its quality constant, or null when none matches.
 */
package com.privitec.racevibe.app

enum class StaffObservationQuality(val wire: String) {
    GOOD("GOOD"), MEDIUM("MEDIUM"), LOW("LOW"), UNKNOWN("UNKNOWN");
    companion object { fun fromWire(value: Any?) = entries.find { it.wire == value } }
}
