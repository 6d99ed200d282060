/*
 * Keeps one encrypted account credential in a blob backing. A second backing holds a one-byte
 * revocation marker that acts as a tombstone. While the marker exists, load and save refuse with
 * CREDENTIAL_STORAGE_UNAVAILABLE, but loadForCleanup skips that check. cleanupRevoked clears the
 * credential and then the marker. revokeAndClear writes the marker before clearing, so a failed
 * clear in between still leaves loads blocked.
 */
package com.privitec.racevibe.app

internal class EncryptedAccountCredentialStore(
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher,
    private val revocationBacking: CredentialBlobBacking,
) : AccountCredentialStore {
    override fun load(): AccountCredential? {
        // A revocation backing that cannot be read is treated like a present marker, so load fails
        // closed instead of returning a credential.
        val revocation = try {
            revocationBacking.read()
        } catch (_: Throwable) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
        if (revocation != null) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
        return loadForCleanup()
    }

    override fun loadForCleanup(): AccountCredential? {
        val encrypted = try {
            backing.read()
        } catch (_: Throwable) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        } ?: return null
        // An empty or oversized blob, a decrypt error, plaintext over 8 KiB or undecodable data
        // all become null. The stored blob is then cleared so the next read finds nothing, and
        // clear() throws if that wipe fails.
        val decoded = runCatching {
            require(encrypted.size in 1..MaximumStoredBytes)
            val plaintext = cipher.decrypt(encrypted)
            require(plaintext.size <= MaximumPlaintextBytes)
            AccountWireDecoder.persistedCredential(plaintext) ?: error("credential")
        }.getOrNull()
        if (decoded == null) clear()
        return decoded
    }

    override fun save(value: AccountCredential) {
        // Unlike load, a failed read here is counted as revoked, so save refuses to write.
        val revoked = try {
            revocationBacking.read() != null
        } catch (_: Throwable) {
            true
        }
        if (revoked) throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        val plaintext = AccountWireDecoder.credentialJson(value)
            ?.takeIf { it.size <= MaximumPlaintextBytes }
            ?: throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        val encrypted = runCatching { cipher.encrypt(plaintext) }
            .getOrNull()
            ?.takeIf { it.size in 1..MaximumStoredBytes }
            ?: throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        // replace must return true; a false result and an exception both fail the save.
        if (!runCatching { backing.replace(encrypted) }.getOrDefault(false)) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
    }

    override fun clear() {
        if (!runCatching { backing.clear() }.getOrDefault(false)) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
    }

    override fun revokeAndClear(expected: AccountSessionLease) {
        // The marker goes first, so if clearing the credential then fails, the marker still blocks
        // load and save until cleanupRevoked succeeds.
        val revocationWritten = runCatching {
            revocationBacking.replace(byteArrayOf(RevocationVersion))
        }.getOrDefault(false)
        val credentialCleared = runCatching { backing.clear() }.getOrDefault(false)
        if (credentialCleared) {
            if (revocationWritten && !runCatching { revocationBacking.clear() }.getOrDefault(false)) {
                throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
            }
            return
        }
        // Neither step took effect, so cipher.invalidate() is the last thing tried, and its
        // failure is ignored before throwing.
        if (!revocationWritten) runCatching { cipher.invalidate() }
        throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
    }

    override fun cleanupRevoked(): Boolean {
        val revocation = try {
            revocationBacking.read()
        } catch (_: Throwable) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        } ?: return false
        // The marker is removed only after clear() succeeds; if clear() throws, the marker stays
        // for another attempt.
        clear()
        if (!runCatching { revocationBacking.clear() }.getOrDefault(false)) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
        return true
    }

    private companion object {
        const val MaximumPlaintextBytes = 8 * 1024
        const val MaximumStoredBytes = 12 * 1024
        const val RevocationVersion: Byte = 1
    }
}
