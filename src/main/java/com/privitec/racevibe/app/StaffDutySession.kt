/*
 * Builds a duty session store for one account and event pair, naming its JSON file after a hex
 * SHA-256 digest of both, so each pair gets its own file under app storage.
 */
package com.privitec.racevibe.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

internal fun androidStaffDutySessionStore(
    context: Context,
    accountRef: String,
    eventId: String,
): StaffDutySessionStore {
    val application = context.applicationContext
    // The NUL separator keeps pairs such as ("ab", "c") and ("a", "bc") from hashing the same
    // input.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(listOf(accountRef, eventId).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
    return StaffDutySessionStore(
        AtomicJsonBlobBacking(
            file = File(File(application.filesDir, "staff-duty-session-v1"), "$digest.json"),
            maximumBytes = StaffDutySessionStore.MaximumBytes,
        ),
    )
}
