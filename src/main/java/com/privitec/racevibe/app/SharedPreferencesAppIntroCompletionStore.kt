/*
 * Records in preferences whether the app intro has been completed; the flag reads false until
 * complete() is called.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences

/** Production completion store. */
class SharedPreferencesAppIntroCompletionStore(
    private val preferences: SharedPreferences,
) : AppIntroCompletionStore {
    companion object {
        const val PreferencesName = "racevibe_guidance_v1"
        const val CompletionKey = "racevibe.guidance.intro.v1"
    }

    override fun isCompleted(): Boolean = preferences.getBoolean(CompletionKey, false)

    /**
     * apply() makes the flag visible in memory at once, but a failed disk write goes unreported.
     */
    override fun complete() {
        preferences.edit().putBoolean(CompletionKey, true).apply()
    }
}
