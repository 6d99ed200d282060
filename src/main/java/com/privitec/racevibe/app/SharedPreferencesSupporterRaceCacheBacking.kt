/*
 * Caches the supporter race status string under a single key.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences

class SharedPreferencesSupporterRaceCacheBacking(
    private val preferences: SharedPreferences,
) : SupporterRaceCacheBacking {
    override fun read(): String? = preferences.getString(Key, null)

    override fun replace(value: String) {
        // Unlike clear(), replace uses apply(), so a failed write is not reported to the caller.
        preferences.edit().putString(Key, value).apply()
    }

    override fun clear() {
        check(preferences.edit().remove(Key).commit())
    }

    private companion object {
        const val Key = "supporter_race_status_v1"
    }
}
