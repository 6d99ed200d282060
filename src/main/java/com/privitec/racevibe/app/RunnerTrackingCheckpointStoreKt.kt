/*
 * Builds an encrypted checkpoint store scoped to one account, session epoch, event and course. The
 * four values are hashed into the preferences file name, so each scope gets its own file. The same
 * values are also passed to the store as the expected fields for checkpoints.
 */
@file:JvmName("RunnerTrackingCheckpointStoreKt")

package com.privitec.racevibe.app

import android.content.Context
import java.security.MessageDigest

internal fun androidRunnerTrackingCheckpointStore(
    context: Context,
    accountRef: String,
    sessionEpoch: String,
    eventId: String,
    courseId: String,
): EncryptedRunnerTrackingCheckpointStore {
    val applicationContext = context.applicationContext
    // The NUL separator keeps field boundaries distinct, so ("ab","c") and ("a","bc") hash
    // differently; the digest is written as 64 lowercase hex characters.
    val scopeDigest = MessageDigest.getInstance("SHA-256")
        .digest(listOf(accountRef, sessionEpoch, eventId, courseId).joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }
    return EncryptedRunnerTrackingCheckpointStore(
        backing = SharedPreferencesCredentialBlobBacking(
            applicationContext.getSharedPreferences(
                "racevibe_runner_lifecycle_$scopeDigest",
                Context.MODE_PRIVATE,
            ),
        ),
        cipher = AndroidKeystoreCredentialCipher(
            "${applicationContext.packageName}.runner-lifecycle-v1",
        ),
        expectedAccountRef = accountRef,
        expectedSessionEpoch = sessionEpoch,
        expectedEventId = eventId,
        expectedCourseId = courseId,
    )
}
