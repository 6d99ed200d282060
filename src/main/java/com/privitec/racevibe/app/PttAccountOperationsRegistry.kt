/*
 * Builds one shared operations runtime per process on first use, with a second null check under
 * the lock so racing callers never build twice. Its credential lambdas call load() each time, so
 * account changes are seen without rebuilding, and any thrown error reads as null.
 */
package com.privitec.racevibe.app

import android.content.Context
import kotlin.text.trim

object PttAccountOperationsRegistry {
    @Volatile private var runtime: PttAccountOperationsRuntime? = null

    fun get(context: Context): PttAccountOperationsRuntime =
        runtime ?: synchronized(this) {
            // The application context is stored rather than the caller's, so the singleton never
            // holds a shorter-lived context.
            runtime ?: build(context.applicationContext).also { runtime = it }
        }

    private fun build(context: Context): PttAccountOperationsRuntime {
        // Resolved once per process.
        val controlUrl = "https://ptt.example".trim()
        val accounts = androidAccountCredentialStore(context)
        return PttAccountOperationsRuntime(
            controlUrl = controlUrl,
            deviceRef = PttDeviceReferenceStore(context).loadOrCreate() ?: "",
            transport = PttOperationsHttpTransport(controlUrl),
            displayName = { runCatching { accounts.load()?.displayName }.getOrNull() },
            bearer = { runCatching { accounts.load()?.token }.getOrNull() },
        )
    }
}
