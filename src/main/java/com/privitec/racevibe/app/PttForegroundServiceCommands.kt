/*
 * Requests start or stop of PttForegroundService and reports whether the start call got through.
 * The public overload builds the start intent and delegates to the internal one, which takes the
 * start as a lambda so it runs without a Context. It refuses before calling when the microphone
 * permission is missing. It maps SecurityException or IllegalStateException to
 * ForegroundServiceRejected. Requested only means the call returned, and the service can still
 * reject the shift.
 */
package com.privitec.racevibe.app

import android.content.Context

object PttForegroundServiceCommands {
    sealed interface StartResult {
        data object Requested : StartResult
        data object MicrophonePermissionMissing : StartResult
        data object ForegroundServiceRejected : StartResult
    }

    fun requestStartFromVisibleActivity(
        context: Context,
        microphonePermissionGranted: Boolean,
        configuration: PttRuntimeConfiguration? = null,
    ): StartResult = requestStartFromVisibleActivity(
        microphonePermissionGranted = microphonePermissionGranted,
        startForegroundService = {
            context.startForegroundService(
                PttForegroundService.startIntent(
                    context,
                    configuration,
                ),
            )
        },
    )

    internal fun requestStartFromVisibleActivity(
        microphonePermissionGranted: Boolean,
        startForegroundService: () -> Unit,
    ): StartResult {
        if (!microphonePermissionGranted) {
            return StartResult.MicrophonePermissionMissing
        }
        return try {
            startForegroundService()
            StartResult.Requested
        } catch (_: SecurityException) {
            StartResult.ForegroundServiceRejected
        } catch (_: IllegalStateException) {
            StartResult.ForegroundServiceRejected
        }
    }

    fun requestStop(context: Context) {
        // stopService does not deliver this intent to onStartCommand; the shift ends through
        // onDestroy, which calls stopShift.
        context.stopService(PttForegroundService.stopIntent(context))
    }
}
