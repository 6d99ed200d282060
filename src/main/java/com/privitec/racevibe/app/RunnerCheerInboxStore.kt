/*
 * Builds the encrypted inbox store for one binding, keeping its blob in the app's no-backup
 * directory under a file name hashed from the account and event.
 */
package com.privitec.racevibe.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

internal fun androidRunnerCheerInboxStore(context: Context, binding: RunnerCheerInboxBinding): EncryptedRunnerCheerInboxStore {
    val appContext = context.applicationContext
    // The NUL separator keeps pairs such as ("ab", "c") and ("a", "bc") apart before hashing. The
    // SHA-256 hex digest gives a 64-character name.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(listOf(binding.accountRef, binding.eventId).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    val file = File(
        File(appContext.noBackupFilesDir, "runner-cheer-inbox-v1"),
        "$digest.sealed",
    )
    return EncryptedRunnerCheerInboxStore(
        binding,
        FileRunnerCheerInboxBlobBacking(file),
        AndroidKeystoreCredentialCipher("${appContext.packageName}.runner-cheer-inbox-v1"),
    )
}
