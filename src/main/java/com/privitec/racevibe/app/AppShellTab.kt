/*
 * Shell tabs keyed by wire string; parsing maps "account" to MY, and null or unknown values to
 * HOME.
 */
package com.privitec.racevibe.app

enum class AppShellTab(val wire: String) {
    HOME("home"),
    EVENTS("events"),
    CHEER("cheer"),
    STAFF("staff"),
    MY("my");

    val isRoot: Boolean
        get() = this != STAFF

    companion object {
        fun fromWire(value: String?): AppShellTab =
            if (value == "account") MY else entries.firstOrNull { it.wire == value } ?: HOME

        /**
         * STAFF is not a root tab, so "staff" yields HOME here.
         */
        fun rootFromWire(value: String?): AppShellTab =
            fromWire(value).takeIf { it.isRoot } ?: HOME
    }
}
