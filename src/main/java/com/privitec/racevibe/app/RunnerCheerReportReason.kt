/*
 * Lists the reasons a cheer can be reported; fromWire returns null for null or unknown text.
 */
package com.privitec.racevibe.app

enum class RunnerCheerReportReason(val wire: String) {
    ABUSE("ABUSE"),
    SPAM("SPAM"),
    SAFETY_CONCERN("SAFETY_CONCERN"),
    ;

    companion object {
        fun fromWire(value: String?): RunnerCheerReportReason? =
            entries.firstOrNull { it.wire == value }
    }
}
