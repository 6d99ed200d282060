package com.privitec.racevibe.app

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings

internal object AppShellOpeningMotion {
    fun isAllowed(context: Context): Boolean {
        // Checked first, so the scale setting is never read when animators are off.
        if (!ValueAnimator.areAnimatorsEnabled()) return false
        // A zero animator duration scale disables motion; an unreadable setting allows it.
        return runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }.getOrDefault(true)
    }
}
