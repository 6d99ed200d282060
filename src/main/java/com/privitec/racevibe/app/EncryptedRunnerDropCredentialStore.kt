/*
 * Keeps one encrypted drop credential in a blob backing. save encodes, encrypts and replaces the
 * blob. load reads, decrypts and decodes it, and returns it only when its event and account match
 * the caller's. clear wipes the blob. load turns every failure into null, while save and clear
 * report failures as a STORAGE_UNAVAILABLE exception.
 */
package com.privitec.racevibe.app

import org.json.JSONException

class EncryptedRunnerDropCredentialStore(
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher
) {
    fun load(eventId: String, accountRef: String): RunnerDropCredential? {
        val encrypted = runCatching {
            backing.read()
        }.getOrNull() ?: return null

        val credential = runCatching {
            // An empty blob, or one over 12 KiB, is treated as no credential without trying to
            // decrypt it.
            require(encrypted.size in 1..MaximumStoredBytes)
            RunnerDropCredentialCodec.decodePersisted(cipher.decrypt(encrypted))
        }.getOrNull() ?: return null
        // A credential stored for another event or account reads as absent, and the blob is left
        // in place.
        if (credential.eventId != eventId || credential.accountRef != accountRef) return null
        return credential
    }

    @Throws(RunnerDropCredentialException::class, JSONException::class)
    fun save(value: RunnerDropCredential) {
        val plaintext = RunnerDropCredentialCodec.encode(value)
        // Any encryption error, including an Error, becomes STORAGE_UNAVAILABLE.
        val encrypted = try {
            cipher.encrypt(plaintext)
        } catch (_: Throwable) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.STORAGE_UNAVAILABLE)
        }
        // The same 1..12 KiB bound as load, so load never rejects anything that save wrote.
        if (encrypted == null || encrypted.size !in 1..MaximumStoredBytes) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.STORAGE_UNAVAILABLE)
        }
        // A false result and a thrown exception from replace are both treated as a failed write.
        val replaced = runCatching { backing.replace(encrypted) }.getOrDefault(false)
        if (!replaced) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.STORAGE_UNAVAILABLE)
        }
    }

    @Throws(RunnerDropCredentialException::class)
    fun clear() {
        val cleared = runCatching { backing.clear() }.getOrDefault(false)
        if (!cleared) {
            throw RunnerDropCredentialException(RunnerDropCredentialFailure.STORAGE_UNAVAILABLE)
        }
    }

    private companion object {
        const val MaximumStoredBytes = 12 * 1024
    }
}
