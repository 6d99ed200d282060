/*
 * Caches one supporter cheer string under a single key; replace returns the commit result, while
 * clear throws IllegalStateException if its commit fails.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences

class SharedPreferencesSupporterCheerCacheBacking(
    private val preferences: SharedPreferences,
) : SupporterCheerCacheBacking {
    override fun read(): String? = preferences.getString(Key, null)

    override fun replace(value: String): Boolean =
        preferences.edit().putString(Key, value).commit()

    override fun clear() {
        check(preferences.edit().remove(Key).commit())
    }

    private companion object {
        const val Key = "supporter_cheer_v1"
    }
}
