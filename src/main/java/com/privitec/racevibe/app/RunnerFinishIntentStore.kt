/*
 * Persists a finish-pending marker tied to one tracking session binding, and every access is
 * serialized on RunnerTrackingArtifactLock. The marker is a version byte followed by a SHA-256
 * digest of the binding's fields joined with NUL separators. As a result, pending is true only for
 * the exact binding that was marked.
 */
package com.privitec.racevibe.app

import java.io.File
import java.security.MessageDigest

class RunnerFinishIntentStore(private val backing: CredentialBlobBacking) {
    constructor(file: File) : this(AtomicFinishIntentBacking(file))

    fun pending(binding: RunnerLocationOutboxBinding): Boolean = synchronized(RunnerTrackingArtifactLock) {
        backing.read()?.contentEquals(marker(binding)) == true
    }

    fun mark(binding: RunnerLocationOutboxBinding): Boolean = synchronized(RunnerTrackingArtifactLock) {
        backing.replace(marker(binding))
    }

    fun clear(): Boolean = synchronized(RunnerTrackingArtifactLock) { backing.clear() }

    /**
     * Returns true when nothing is stored. Returns false and leaves the marker in place when it
     * belongs to another binding. Throws if a matching marker cannot be cleared.
     */
    fun clearIfPending(binding: RunnerLocationOutboxBinding): Boolean = synchronized(RunnerTrackingArtifactLock) {
        val current = backing.read() ?: return true
        if (!current.contentEquals(marker(binding))) return false
        if (!backing.clear()) throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
        true
    }

    private fun marker(binding: RunnerLocationOutboxBinding): ByteArray {
        val contextDigest = MessageDigest.getInstance("SHA-256").digest(listOf(
            binding.accountRef, binding.sessionEpoch, binding.eventId, binding.courseId,
            binding.sessionRef, binding.deviceId, binding.startedAtMs.toString(),
        ).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        return byteArrayOf(Version) + contextDigest
    }

    private companion object { const val Version: Byte = 2 }
}
