/*
 * Stores each consumer's announcement ledger record as a string under a key made from that
 * consumer's key.
 */
package com.privitec.racevibe.app

import android.content.SharedPreferences

/** One preference key holds one consumer's ledger record. */
class SharedPreferencesAnnouncementLedgerBacking(
    private val preferences: SharedPreferences,
) : AnnouncementLedgerBacking {
    override fun read(consumerKey: String): String? =
        preferences.getString(key(consumerKey), null)

    override fun replace(consumerKey: String, value: String) {
        // apply() writes in the background and reports no failure to the caller.
        preferences.edit().putString(key(consumerKey), value).apply()
    }

    override fun clear() {
        // Wipes every key in these preferences, not only ledger keys, and throws
        // IllegalStateException if the commit fails.
        check(preferences.edit().clear().commit())
    }

    private fun key(consumerKey: String): String = "announcement_ledger_v1:$consumerKey"
}
