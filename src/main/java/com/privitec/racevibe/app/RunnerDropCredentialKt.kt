/*
 * Builds the encrypted drop credential store for one event, using private shared preferences named
 * per event and a keystore cipher whose alias includes the package name.
 */
package com.privitec.racevibe.app

import android.content.Context

fun androidRunnerDropCredentialStore(context: Context, eventId: String): EncryptedRunnerDropCredentialStore {
    val applicationContext = context.applicationContext
    val preferences = applicationContext.getSharedPreferences(
        "racevibe_secure_runner_drop_v1_$eventId",
        Context.MODE_PRIVATE,
    )
    return EncryptedRunnerDropCredentialStore(
        backing = SharedPreferencesCredentialBlobBacking(preferences),
        cipher = AndroidKeystoreCredentialCipher("${applicationContext.packageName}.runner-drop-credential-v1"),
    )
}
