/*
 * Resolves the device vibrator once at construction, through VibratorManager on Android S and
 * later and the older system service before that. It keeps the vibrator only if hasVibrator is
 * true. play looks up the cue's waveform and plays it once, since repeat index -1 means no repeat.
 * With no vibrator it does nothing, and runCatching swallows any exception from vibrating.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays [PttHapticPatterns] waveforms on the device vibrator, if one is present.
 */
class PttHapticPlayer(context: Context) {
    private val vibrator: Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.applicationContext
                .getSystemService(VibratorManager::class.java)
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.applicationContext.getSystemService(Vibrator::class.java)
        }
    }.getOrNull()?.takeIf { it.hasVibrator() }

    fun play(cue: PttHapticCue) {
        val device = vibrator ?: return
        runCatching {
            device.vibrate(VibrationEffect.createWaveform(PttHapticPatterns.pattern(cue), -1))
        }
    }
}
