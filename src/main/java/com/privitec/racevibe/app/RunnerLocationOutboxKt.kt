/*
 * Builds and purges the encrypted outbox that stores runner location data for one binding on
 * Android. Both functions resolve the file through the same hash of the binding fields, so they
 * reach the same file. The purge runs under RunnerTrackingArtifactLock and refuses symbolic links.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

@Throws(RunnerLocationOutboxException::class)
internal fun androidRunnerLocationOutbox(
    context: Context,
    binding: RunnerLocationOutboxBinding,
    nowMs: () -> Long = System::currentTimeMillis,
): EncryptedRunnerLocationOutbox {
    val applicationContext = context.applicationContext!!
    return EncryptedRunnerLocationOutbox(
        binding,
        FileRunnerLocationBlobBacking(applicationContext.androidRunnerLocationOutboxFile(binding)),
        AndroidKeystoreCredentialCipher("${applicationContext.packageName}.runner-location-outbox-v1"),
        nowMs,
    )
}

@Throws(RunnerLocationOutboxException::class)
fun purgeAndroidRunnerLocationOutbox(context: Context, binding: RunnerLocationOutboxBinding) {
    synchronized(RunnerTrackingArtifactLock) {
        val file = context.applicationContext.androidRunnerLocationOutboxFile(binding)
        // A symbolic link is rejected before any delete, so the purge never acts through it.
        if (Files.isSymbolicLink(file.toPath())) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        AtomicFile(file).delete()
        // AtomicFile may leave a ".bak" copy behind; both must be gone for the purge to count.
        if (file.exists() || File("${file.path}.bak").exists()) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
    }
}

// The file name is the SHA-256 of the binding fields, so each session gets its own outbox file.
private fun Context.androidRunnerLocationOutboxFile(binding: RunnerLocationOutboxBinding): File {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(listOf(binding.accountRef, binding.sessionEpoch, binding.eventId, binding.courseId, binding.sessionRef).joinToString("\u0000").toByteArray())
        .joinToString("") { "%02x".format(it) }
    return File(File(filesDir, "runner-location-outbox-v1"), "$digest.sealed")
}
