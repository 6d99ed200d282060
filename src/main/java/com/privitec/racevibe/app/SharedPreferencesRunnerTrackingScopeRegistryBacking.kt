/*
 * Stores the runner tracking scope registry as one string set, and each write replaces the whole
 * set.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences

internal class SharedPreferencesRunnerTrackingScopeRegistryBacking(
    private val preferences: SharedPreferences,
) : RunnerTrackingScopeRegistryBacking {
    /**
     * toSet() gives callers their own copy, because the set returned by getStringSet must not be
     * changed.
     */
    override fun read(): Set<String> =
        preferences.getStringSet(Key, emptySet()).orEmpty().toSet()

    override fun replace(values: Set<String>): Boolean =
        preferences.edit().putStringSet(Key, values).commit()

    private companion object {
        const val Key = "bindings_v2"
    }
}
