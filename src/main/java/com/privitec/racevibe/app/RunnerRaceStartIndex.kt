package com.privitec.racevibe.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Builds the start index for one account and event under the app's files directory.
 */
internal fun androidRunnerRaceStartIndexStore(
    context: Context,
    accountRef: String,
    eventId: String,
): RunnerRaceStartIndexStore {
    val application = context.applicationContext
    // File name is the SHA-256 hex of account and event, so each pair gets its own index file.
    val hash = MessageDigest.getInstance("SHA-256")
        .digest(listOf(accountRef, eventId).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // The NUL separator keeps pairs like ("ab","c") and ("a","bc") in different files.
    return RunnerRaceStartIndexStore(
        AtomicJsonBlobBacking(
            File(File(application.filesDir, "runner-race-start-index-v1"), "$hash.json"),
            RunnerRaceStartIndexStore.MaximumBytes,
        ),
    )
}
