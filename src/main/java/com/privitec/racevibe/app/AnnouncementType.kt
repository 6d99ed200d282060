/*
 * The announcement display kinds, each mapped to its wire string.
 */
package com.privitec.racevibe.app

enum class AnnouncementType(val wire: String) {
    LIST("LIST"),
    BANNER("BANNER"),
    POPUP("POPUP"),
    URGENT_POPUP("URGENT_POPUP");

    companion object {
        /**
         * Unknown wire strings give null instead of throwing.
         */
        fun fromWire(value: String): AnnouncementType? =
            entries.firstOrNull { it.wire == value }
    }
}
