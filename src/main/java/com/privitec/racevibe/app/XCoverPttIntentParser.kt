/*
 * The Intent overload reads the two extras and passes them to the primitive overload, which
 * returns null for every input that is not a down or up report of the push-to-talk key.
 */
package com.privitec.racevibe.app

import android.content.Intent

/**
 * Maps Samsung Knox hard-key report broadcasts for the XCover push-to-talk key
 * to press and release events.
 */
object XCoverPttIntentParser {
    const val HardKeyReportAction = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT"
    const val KeyCodeExtra = "com.samsung.android.knox.intent.extra.KEY_CODE"
    const val KeyReportTypeExtra = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE"

    const val KeyActionDown = 1
    const val KeyActionUp = 2
    const val PttKeyCode = 1015

    fun parse(intent: Intent): PttHardwareInput? = parse(
        action = intent.action,
        keyCode = intent.optionalIntExtra(KeyCodeExtra),
        keyReportType = intent.optionalIntExtra(KeyReportTypeExtra),
    )

    fun parse(action: String?, keyCode: Int?, keyReportType: Int?): PttHardwareInput? {
        if (action != HardKeyReportAction || keyCode != PttKeyCode) return null
        return when (keyReportType) {
            KeyActionDown -> PttHardwareInput.DOWN
            KeyActionUp -> PttHardwareInput.UP
            else -> null
        }
    }

    /**
     * Returns null when the extra is absent; Int.MIN_VALUE appears only when the extra is present
     * but not an int, and it matches no constant.
     */
    private fun Intent.optionalIntExtra(key: String): Int? = if (hasExtra(key)) {
        getIntExtra(key, Int.MIN_VALUE)
    } else {
        null
    }
}
