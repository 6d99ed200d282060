package com.privitec.racevibe.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the XCover push-to-talk key reports and hands each press or release to the shift
 * runtime, whose gate drops them while no shift runs.
 */
class XCoverPttKeyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        XCoverPttIntentParser.parse(intent)?.let(PttShiftRuntime::dispatch)
    }
}
