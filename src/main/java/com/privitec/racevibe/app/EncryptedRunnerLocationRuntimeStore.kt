/*
 * Stores the runner location outbox binding as one encrypted JSON blob. Every public operation
 * holds RunnerTrackingArtifactLock, so reads, writes and compare-and-clear never interleave with
 * other holders of that lock. save validates the binding, encodes it as schema version 2, encrypts
 * it and replaces the blob. load decrypts and strictly decodes the blob, and erases any blob that
 * cannot be read back as a valid binding. Storage problems surface as STORAGE_UNAVAILABLE, and
 * invalid bindings on save as INVALID_BINDING.
 */
package com.privitec.racevibe.app

import org.json.JSONException
import org.json.JSONObject

class EncryptedRunnerLocationRuntimeStore(
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher
) : RunnerLocationRuntimeStore {
    override fun load(): RunnerLocationOutboxBinding? {
        synchronized(RunnerTrackingArtifactLock) {
            // A failing read throws, but a null read means nothing is stored and yields null.
            val encrypted = runCatching { backing.read() }.getOrElse {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            } ?: return null
            val binding = runCatching {
                // Blobs over 8192 bytes are discarded unread, and an empty blob fails in decrypt.
                // Both count as corrupt.
                require(encrypted.size <= MaximumStoredBytes)
                decode(cipher.decrypt(encrypted)) ?: error("runtime")
            }.getOrNull()
            // An unreadable, tampered, wrong-schema or invalid blob is wiped so later loads start
            // clean. If the wipe itself fails, load throws instead of returning null.
            if (binding == null && !clearBacking()) {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            }
            return binding
        }
    }

    @Throws(RunnerLocationOutboxException::class, JSONException::class)
    override fun save(value: RunnerLocationOutboxBinding) {
        synchronized(RunnerTrackingArtifactLock) {
            val plaintext = encode(value) ?: throw RunnerLocationOutboxException(
                RunnerLocationOutboxFailure.INVALID_BINDING
            )
            // Encryption errors and ciphertext over 8192 bytes fail the save, so load's size check
            // always accepts what was written.
            val encrypted = runCatching { cipher.encrypt(plaintext) }.getOrNull()
            if (encrypted == null || encrypted.size > MaximumStoredBytes) {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            }
            if (runCatching { backing.replace(encrypted) }.getOrDefault(false).not()) {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            }
        }
    }

    override fun clear() {
        synchronized(RunnerTrackingArtifactLock) {
            if (!clearBacking()) {
                throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)
            }
        }
    }

    /**
     * load and clear take the same lock again, which JVM monitors allow, so the compare and the
     * clear happen as one step. If load wipes a corrupt blob, it returns null, which never equals
     * expected, so the result is false.
     */
    override fun clearIfMatches(expected: RunnerLocationOutboxBinding): Boolean = synchronized(RunnerTrackingArtifactLock) {
        if (load() != expected) return false
        clear()
        true
    }

    private fun clearBacking(): Boolean = runCatching { backing.clear() }.getOrDefault(false)

    private fun encode(value: RunnerLocationOutboxBinding): ByteArray? {
        if (!value.valid()) return null
        return JSONObject()
            .put("schema_version", 2)
            .put("account_ref", value.accountRef)
            .put("session_epoch", value.sessionEpoch)
            .put("event_id", value.eventId)
            .put("course_id", value.courseId)
            .put("session_ref", value.sessionRef)
            .put("device_id", value.deviceId)
            .put("started_at_ms", value.startedAtMs)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    private fun decode(bytes: ByteArray): RunnerLocationOutboxBinding? {
        val json = StrictJson.objectValue(bytes, MaximumPlaintextBytes) ?: return null
        // exactKeys rejects a missing or extra key, and schema_version must be exactly 2.
        if (!StrictJson.exactKeys(json, Keys) ||
            StrictJson.strictLong(json.opt("schema_version")) != 2L
        ) return null
        val accountRef = json.opt("account_ref") as? String ?: return null
        val eventId = json.opt("event_id") as? String ?: return null
        val courseId = json.opt("course_id") as? String ?: return null
        val sessionRef = json.opt("session_ref") as? String ?: return null
        val deviceId = json.opt("device_id") as? String ?: return null
        val startedAtMs = StrictJson.strictLong(json.opt("started_at_ms")) ?: return null
        val sessionEpoch = json.opt("session_epoch") as? String ?: return null
        // The constructor takes sessionEpoch last, unlike the JSON key order. Decoded values are
        // checked again, so a blob that parses but breaks a rule counts as corrupt.
        return RunnerLocationOutboxBinding(
            accountRef,
            eventId,
            courseId,
            sessionRef,
            deviceId,
            startedAtMs,
            sessionEpoch
        ).takeIf { it.valid() }
    }

    /**
     * deviceId must have 16 to 128 characters, each a letter, digit, '_' or '-'. For example, a
     * 15-character id fails, as does any startedAtMs of 0 or less.
     */
    private fun RunnerLocationOutboxBinding.valid(): Boolean {
        return AccountIdentifier.isAccountRef(accountRef) &&
            AccountSessionEpoch.isValid(sessionEpoch) &&
            RunnerIdentityDecoder.validSlug(eventId) &&
            RunnerIdentityDecoder.validSlug(courseId) &&
            RunnerTrackingLifecycleContract.validSessionRef(sessionRef) &&
            deviceId.length in 16..128 &&
            deviceId.all { it.isLetterOrDigit() || it == '_' || it == '-' } &&
            startedAtMs > 0L
    }

    private companion object {
        /**
         * The plaintext cap applies to decoding only. The stored cap is twice as large and leaves
         * room for encryption overhead.
         */
        const val MaximumPlaintextBytes = 4_096
        const val MaximumStoredBytes = 8_192
        val Keys = setOf(
            "schema_version",
            "account_ref",
            "session_epoch",
            "event_id",
            "course_id",
            "session_ref",
            "device_id",
            "started_at_ms"
        )
    }
}
