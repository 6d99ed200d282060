/*
 * Creates the encrypted runtime store for the outbox binding, backed by private preferences and
 * its own Keystore alias. The device id lives in a separate preferences file and is replaced with
 * a new random id whenever it is missing or malformed.
 */
package com.privitec.racevibe.app

import android.content.Context
import java.util.UUID

private const val DeviceIdKey = "installation_id"

fun androidRunnerLocationRuntimeStore(context: Context): RunnerLocationRuntimeStore {
    val applicationContext = context.applicationContext
    return EncryptedRunnerLocationRuntimeStore(
        SharedPreferencesCredentialBlobBacking(
            applicationContext.getSharedPreferences("racevibe_runner_location_runtime_v1", Context.MODE_PRIVATE),
        ),
        AndroidKeystoreCredentialCipher("${applicationContext.packageName}.runner-location-runtime-v1"),
    )
}

fun androidRunnerDeviceId(context: Context): String {
    val preferences = context.applicationContext.getSharedPreferences(
        "racevibe_runner_device_v1",
        Context.MODE_PRIVATE,
    )
    preferences.getString(DeviceIdKey, null)?.let {
        if (validDeviceId(it)) return it
    }
    // A UUID without hyphens is 32 lowercase hex characters, so with the 9-character prefix the id
    // is 41 characters and passes validDeviceId.
    return "rvdevice_${UUID.randomUUID().toString().replace("-", "").lowercase()}".also {
        preferences.edit().putString(DeviceIdKey, it).apply()
    }
}

// "rvdevice_" followed by 32 lowercase hex characters.
internal fun validDeviceId(value: String): Boolean =
    value.length == 41 &&
        value.startsWith("rvdevice_") &&
        value.removePrefix("rvdevice_").all { it.isDigit() || it in 'a'..'f' }
