/*
 * Builds per-race summary stores under the app files directory, with one file per account, event
 * and course, and deletes them all.
 */
@file:JvmName("RunnerRaceFinishSummaryStoreKt")

package com.privitec.racevibe.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

fun androidRunnerRaceFinishSummaryStore(
    context: Context,
    accountRef: String,
    eventId: String,
    courseId: String
): RunnerRaceFinishSummaryStore {
    val applicationContext = context.applicationContext
    // Joining with NUL keeps ("ab","c") and ("a","bc") apart before hashing, and the hex SHA-256
    // names the file.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(listOf(accountRef, eventId, courseId).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    return RunnerRaceFinishSummaryStore(
        File(File(applicationContext.filesDir, "runner-race-finish-summary-v2"), "$digest.json")
    )
}

fun androidClearRunnerRaceFinishSummaries(context: Context) {
    val applicationContext = context.applicationContext
    runCatching {
        // Deletes the whole directory, and runCatching swallows failures so the older single file
        // below is still tried.
        File(applicationContext.filesDir, "runner-race-finish-summary-v2").deleteRecursively()
    }
    runCatching {
        File(
            applicationContext.filesDir,
            "runner-location-runtime-v1/race-finish-summary-v1.json"
        ).delete()
    }
}
