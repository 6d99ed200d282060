/*
 * Wires the cache to Android storage: each account and event pair gets a file named by its scope
 * plus ".sealed" under a no-backup directory, and every file uses one keystore cipher alias.
 * `androidStaffDutyScheduleOfflineDoor` scans all those files, keeps the ones `peek` matches to
 * the account, fully loads each, and returns the most recently received one.
 */
@file:JvmName("StaffDutyScheduleCacheKt")

package com.privitec.racevibe.app

import android.content.Context
import android.util.AtomicFile
import java.io.File

fun androidStaffDutyScheduleCache(
    context: Context,
    accountRef: String,
    eventSlug: String,
): StaffDutyScheduleCache {
    val applicationContext = context.applicationContext
    return StaffDutyScheduleCache(
        backing = FileStaffDutyScheduleBacking(
            File(
                File(applicationContext.noBackupFilesDir, StaffDutyScheduleCache.DirectoryName),
                StaffDutyScheduleCache.scope(accountRef, eventSlug) + ".sealed",
            ),
        ),
        cipher = AndroidKeystoreCredentialCipher("${applicationContext.packageName}.staff-duty-schedule-v1"),
    )
}

fun androidStaffDutyScheduleOfflineDoor(
    context: Context,
    accountRef: String,
    nowMs: Long,
): StaffDutyScheduleOfflineDoor? {
    val applicationContext = context.applicationContext
    val directory = File(applicationContext.noBackupFilesDir, StaffDutyScheduleCache.DirectoryName)
    // A missing or unreadable directory gives an empty list instead of an error.
    val files = runCatching { directory.listFiles() }.getOrNull().orEmpty()
        .filter { it.isFile && it.name.endsWith(".sealed") }
    if (files.isEmpty()) return null
    val cipher = AndroidKeystoreCredentialCipher("${applicationContext.packageName}.staff-duty-schedule-v1")
    return files.mapNotNull { file ->
        val encrypted = runCatching { AtomicFile(file).readFully() }
            .getOrDefault(ByteArray(0))
            .takeIf { it.isNotEmpty() && it.size <= StaffDutyScheduleCache.MaximumBytes }
            ?: return@mapNotNull null
        val decrypted = runCatching { cipher.decrypt(encrypted) }
            .getOrNull()
            ?: return@mapNotNull null
        val owner = StaffDutyScheduleCache.peek(
            decrypted,
            accountRef,
        ) ?: return@mapNotNull null
        // Loading through the cache applies full body decoding and expiry, and `load` deletes
        // files that fail them; files of other accounts are filtered out by `peek` first and so
        // stay untouched.
        val schedule = runCatching {
            androidStaffDutyScheduleCache(applicationContext, accountRef, owner.first)
                .load(StaffDutyScheduleCache.scope(accountRef, owner.first), owner.first, nowMs)
        }.getOrNull() ?: return@mapNotNull null
        // Null when no file qualifies.
        StaffDutyScheduleOfflineDoor(owner.first, schedule.receivedAtMs)
    }.maxByOrNull { it.receivedAtMs }
}

fun androidClearStaffDutySchedules(context: Context): Boolean {
    val root = File(context.applicationContext.noBackupFilesDir, StaffDutyScheduleCache.DirectoryName)
    // Exceptions are ignored; success is judged only by whether the directory is gone afterwards.
    runCatching { root.deleteRecursively() }
    return !root.exists()
}
