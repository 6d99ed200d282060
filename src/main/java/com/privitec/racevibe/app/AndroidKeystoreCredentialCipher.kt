/*
 * Wraps plaintext in an AES-GCM envelope using a key held under a fixed alias in the Android
 * Keystore, creating the key on first use. encrypt lets the cipher choose a fresh IV and prefixes
 * it with a version byte and its length; decrypt parses that layout back and passes the IV into a
 * 128-bit tag spec. After invalidate deletes the key, earlier envelopes no longer decrypt, and the
 * next call generates a new key.
 */
package com.privitec.racevibe.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts credentials with an AES-GCM key held in the Android Keystore.
 * Envelope layout: version byte, IV length byte, IV, ciphertext.
 */
class AndroidKeystoreCredentialCipher(
    private val alias: String,
) : CredentialCipher {
    override fun encrypt(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(plaintext)
        // Randomized encryption is required, so the IV comes from the cipher; its length is stored
        // so decrypt can split the envelope.
        val iv = cipher.iv
        // Keeps the length within one byte and within decrypt's 12..32 range; a 12-byte IV gives 2
        // + 12 + ciphertext bytes.
        require(iv.size in 12..32)
        return ByteBuffer.allocate(2 + iv.size + ciphertext.size)
            .put(EnvelopeVersion)
            .put(iv.size.toByte())
            .put(iv)
            .put(ciphertext)
            .array()
    }

    override fun decrypt(envelope: ByteArray): ByteArray {
        require(envelope.size > 2)
        val buffer = ByteBuffer.wrap(envelope)
        require(buffer.get() == EnvelopeVersion)
        // Masking reads the byte as unsigned, so byte -1 becomes 255, which the range check
        // rejects.
        val ivLength = buffer.get().toInt() and 0xff
        // The body after the IV must be longer than 16 bytes, the size of the 128-bit tag used
        // below.
        require(ivLength in 12..32 && buffer.remaining() > ivLength + 16)
        val iv = ByteArray(ivLength)
        buffer.get(iv)
        val ciphertext = ByteArray(buffer.remaining())
        buffer.get(ciphertext)
        val cipher = Cipher.getInstance(Transformation)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        // doFinal throws when the tag fails to verify, for example after the key was regenerated.
        return cipher.doFinal(ciphertext)
    }

    /**
     * Any keystore exception maps to false; true means the alias is gone afterwards, including
     * when it never existed.
     */
    override fun invalidate(): Boolean =
        runCatching {
            val store = KeyStore.getInstance(AndroidKeyStore)
            // A null parameter loads the Android keystore without a stream or password.
            store.load(null)
            if (store.containsAlias(alias)) store.deleteEntry(alias)
            !store.containsAlias(alias)
        }.getOrDefault(false)

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(AndroidKeyStore)
        store.load(null)
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // No key under the alias yet: generate one, which the keystore keeps under that alias for
        // later calls.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val AndroidKeyStore = "AndroidKeyStore"
        const val Transformation = "AES/GCM/NoPadding"
        const val EnvelopeVersion: Byte = 1
    }
}
