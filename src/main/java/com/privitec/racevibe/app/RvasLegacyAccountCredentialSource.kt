/*
 * Reads a legacy account credential stored as an AES-GCM envelope in the no-backup files
 * directory, decrypting it with an Android Keystore key, and retires it by removing that key and
 * then the file. The three file names act as states shared between calls: read and consume refuse
 * to proceed while an interrupted or retiring file shows an unfinished transition. consume renames
 * the stable file to the retiring name, removes the key alias, then deletes the retiring file,
 * fsyncing the directory after the rename and the delete. Every failure surfaces as
 * CREDENTIAL_STORAGE_UNAVAILABLE.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class RvasLegacyAccountCredentialSource(context: Context) : LegacyAccountCredentialSource {
    private val directory = File(context.noBackupFilesDir, DirectoryName)
    private val stable = File(directory, StableName)
    private val interrupted = File(directory, InterruptedName)
    private val retiring = File(directory, RetiringName)

    /**
     * A leftover interrupted or retiring file also counts as an artifact; an exception while
     * checking becomes a storage failure.
     */
    override fun hasArtifact(): Boolean = runCatching {
        listOf(stable, interrupted, retiring).any(File::exists)
    }.getOrElse {
        throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
    }

    override fun read(): LegacyAccountCredential? {
        // A leftover intermediate file means the store is mid-transition, so read fails rather
        // than return a credential.
        if (interrupted.exists() || retiring.exists()) storageFailure()
        if (!stable.exists()) return null
        // Symlinks and non-regular entries are rejected without following the link.
        if (!Files.isRegularFile(stable.toPath(), LinkOption.NOFOLLOW_LINKS)) storageFailure()
        val length = stable.length()
        if (length !in MinimumEnvelopeBytes..MaximumEnvelopeBytes) storageFailure()
        val plaintext = runCatching {
            val bytes = stable.readBytes()
            val input = DataInputStream(ByteArrayInputStream(bytes))
            require(input.readInt() == EnvelopeMagic)
            val nonceLength = input.readUnsignedByte()
            require(nonceLength == NonceBytes)
            val nonce = ByteArray(nonceLength).also(input::readFully)
            // Ciphertext is everything after the header, tag included: a 100-byte file gives 100 -
            // 4 - 1 - 12 = 83 bytes.
            val ciphertextLength = bytes.size - Int.SIZE_BYTES - Byte.SIZE_BYTES - nonceLength
            val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
            require(ciphertext.size >= GcmTagBytes)
            Cipher.getInstance(Transformation).run {
                // The 128-bit tag matches GcmTagBytes; doFinal throws when authentication fails,
                // and getOrElse turns that into a storage failure.
                init(Cipher.DECRYPT_MODE, existingKey(), GCMParameterSpec(128, nonce))
                doFinal(ciphertext)
            }
        }.getOrElse { storageFailure() }
        // A null result from the codec is also reported as a storage failure.
        return RvasLegacyAccountCredentialCodec.decode(plaintext) ?: storageFailure()
    }

    override fun consume() {
        if (interrupted.exists()) storageFailure()
        // With no directory, nothing is stored and the key alias is left untouched.
        if (!directory.exists()) return
        // Both the stable file and a retiring file present at once is treated as a failure.
        if (stable.exists() && retiring.exists()) storageFailure()
        // The rename marks that removal has begun, and the directory sync persists it before the
        // key is touched.
        if (stable.exists()) {
            if (!Files.isRegularFile(stable.toPath(), LinkOption.NOFOLLOW_LINKS) || !stable.renameTo(retiring)) {
                storageFailure()
            }
            syncDirectory()
        }
        // With no file to retire, only the key alias is cleared, so a repeated consume still
        // removes a lingering key.
        if (!retiring.exists()) {
            removeAlias()
            return
        }
        try {
            removeAlias()
        } catch (error: AccountException) {
            // Keep the source recoverably present until its key is actually gone.
            if (!stable.exists()) {
                // Restore errors are swallowed so the original AccountException is the one
                // rethrown.
                runCatching { retiring.renameTo(stable) }
                runCatching { syncDirectory() }
            }
            throw error
        }
        // The retiring file is deleted only after the key is confirmed gone.
        if (!retiring.delete()) storageFailure()
        syncDirectory()
    }

    private fun existingKey(): SecretKey {
        val store = KeyStore.getInstance(AndroidKeyStore).also { it.load(null) }
        // A missing alias or an entry that is not a secret key is a storage failure.
        return store.getKey(KeyAlias, null) as? SecretKey ?: storageFailure()
    }

    private fun removeAlias() {
        // Success means the alias is absent afterwards, whether deleted now or never present; any
        // keystore exception counts as not removed.
        val removed = runCatching {
            val store = KeyStore.getInstance(AndroidKeyStore).also { it.load(null) }
            if (store.containsAlias(KeyAlias)) store.deleteEntry(KeyAlias)
            !store.containsAlias(KeyAlias)
        }.getOrDefault(false)
        if (!removed) storageFailure()
    }

    private fun syncDirectory() {
        if (!directory.isDirectory) return
        // EINVAL means the filesystem does not support directory fsync and is ignored;
        // other errno values still propagate.
        val directoryFd = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(directoryFd)
        } catch (error: ErrnoException) {
            if (error.errno != OsConstants.EINVAL) throw error
        } finally {
            Os.close(directoryFd)
        }
    }

    /**
     * Every failure in this class maps to this single code.
     */
    private fun storageFailure(): Nothing = throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)

    private companion object {
        const val DirectoryName = "race-account-session-v1"
        const val StableName = "session.bin"
        const val InterruptedName = "session.tmp"
        const val RetiringName = "session.migrating"
        const val KeyAlias = "racevibe_account_session_v1"
        const val AndroidKeyStore = "AndroidKeyStore"
        const val Transformation = "AES/GCM/NoPadding"
        const val EnvelopeMagic = 0x525641_53
        const val NonceBytes = 12
        const val GcmTagBytes = 16
        // 4 magic bytes + 1 nonce-length byte + 12 nonce bytes + 16 tag bytes = 33, an envelope
        // with empty plaintext.
        const val MinimumEnvelopeBytes = Int.SIZE_BYTES + Byte.SIZE_BYTES + NonceBytes + GcmTagBytes
        const val MaximumEnvelopeBytes = 2112
    }
}
