/*
 * Keeps the credential blob as Base64 text under one preference key; read decodes it, and replace
 * and clear return the commit result.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences
import android.util.Base64

/** Stores the credential blob as Base64; an undecodable value reads as an empty array. */
class SharedPreferencesCredentialBlobBacking(
    private val preferences: SharedPreferences,
) : CredentialBlobBacking {
    /**
     * Null means nothing is stored, while an empty array means a stored value that failed to
     * decode.
     */
    override fun read(): ByteArray? = preferences
        .getString(Key, null)
        ?.let { text -> runCatching { Base64.decode(text, Base64.NO_WRAP) }.getOrDefault(ByteArray(0)) }

    /**
     * NO_WRAP keeps the text on one line, matching the flag used when decoding.
     */
    override fun replace(value: ByteArray): Boolean =
        preferences.edit().putString(Key, Base64.encodeToString(value, Base64.NO_WRAP)).commit()

    override fun clear(): Boolean =
        preferences.edit().remove(Key).commit()

    private companion object {
        const val Key = "account_session_ciphertext_v1"
    }
}
