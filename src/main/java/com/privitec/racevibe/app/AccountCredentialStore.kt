/*
 * Defines how the account credential is persisted and builds the Android store. The factory puts
 * an encrypted store over two private SharedPreferences files, one for the credential blob and one
 * for revocation records. It uses a Keystore-backed cipher whose alias comes from the package
 * name, and wraps everything in a migrating store fed by a legacy credential source.
 */
package com.privitec.racevibe.app

import android.content.Context

interface AccountCredentialStore {
    fun load(): AccountCredential?
    fun loadForCleanup(): AccountCredential? = load()
    fun save(value: AccountCredential)
    fun clear()
    /** By default simply clears the stored credential. */
    fun revokeAndClear(expected: AccountSessionLease) = clear()
    /**
     * Runs cleanup of revoked credentials; returns whether any cleanup was
     * performed. The default does nothing.
     */
    fun cleanupRevoked(): Boolean = false
    /**
     * Does nothing by default, so stores without legacy data need not override it.
     */
    fun completePendingLegacyMigration(value: AccountCredential) {}
    fun hasPendingLegacyMigration(): Boolean = false
}

fun androidAccountCredentialStore(context: Context): AccountCredentialStore {
    // Uses the application context so the store does not keep an activity alive.
    val applicationContext = context.applicationContext
    val preferences = applicationContext.getSharedPreferences(
        "racevibe_secure_account_v1",
        Context.MODE_PRIVATE,
    )
    val cipher = AndroidKeystoreCredentialCipher("${applicationContext.packageName}.account-session-v1")
    val revocationPreferences = applicationContext.getSharedPreferences(
        "racevibe_secure_account_revocation_v1",
        Context.MODE_PRIVATE,
    )
    return MigratingAccountCredentialStore(
        EncryptedAccountCredentialStore(
            SharedPreferencesCredentialBlobBacking(preferences),
            cipher,
            SharedPreferencesCredentialBlobBacking(revocationPreferences),
        ),
        RvasLegacyAccountCredentialSource(applicationContext),
    )
}
