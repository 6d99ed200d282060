/*
 * Keeps one device reference in private shared preferences and reuses a stored value only when it
 * passes PttOperationsPolicy.opaqueRef. Otherwise it stores a new UUID-based value and returns it
 * only if the synchronous commit succeeds, else null.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class PttDeviceReferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        "racevibe_ptt_device_v1",
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun loadOrCreate(): String? {
        preferences.getString(KEY, null)
            ?.takeIf(PttOperationsPolicy::opaqueRef)
            ?.let { return it }

        // Dashes are stripped, so the UUID contributes 32 hex characters.
        val reference = "device_android_${UUID.randomUUID().toString().replace("-", "")}"
        return reference.takeIf {
            preferences.edit().putString(KEY, it).commit()
        }
    }

    private companion object {
        const val KEY = "device_ref"
    }
}
