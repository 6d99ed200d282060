/*
 * Gates each visible start request on microphone permission and maps the start result to a
 * PttVisibleStartOutcome. Without permission it records a pending request; only the next
 * permission result clears it and may call requestStart.
 */
package com.privitec.racevibe.app

class PttVisibleStartCoordinator(
    private val requestStart: () -> PttForegroundServiceCommands.StartResult
) {
    /**
     * Set only while a permission prompt is pending; late or duplicate results see false.
     */
    private var awaitingMicrophonePermission = false

    fun onVisibleStartRequested(microphonePermissionGranted: Boolean): PttVisibleStartOutcome {
        return if (microphonePermissionGranted) {
            awaitingMicrophonePermission = false
            startOnce()
        } else {
            awaitingMicrophonePermission = true
            PttVisibleStartOutcome.MICROPHONE_PERMISSION_REQUIRED
        }
    }

    fun onMicrophonePermissionResult(granted: Boolean): PttVisibleStartOutcome {
        if (!awaitingMicrophonePermission) {
            return PttVisibleStartOutcome.STALE_PERMISSION_RESULT_IGNORED
        }

        // Cleared before starting, so a second result for this prompt is ignored.
        awaitingMicrophonePermission = false
        return if (granted) {
            startOnce()
        } else {
            PttVisibleStartOutcome.MICROPHONE_PERMISSION_DENIED
        }
    }

    private fun startOnce(): PttVisibleStartOutcome {
        return when (requestStart()) {
            PttForegroundServiceCommands.StartResult.Requested ->
                PttVisibleStartOutcome.START_REQUESTED
            // Missing permission at start time counts as denied.
            PttForegroundServiceCommands.StartResult.MicrophonePermissionMissing ->
                PttVisibleStartOutcome.MICROPHONE_PERMISSION_DENIED
            PttForegroundServiceCommands.StartResult.ForegroundServiceRejected ->
                PttVisibleStartOutcome.FOREGROUND_SERVICE_REJECTED
        }
    }
}
