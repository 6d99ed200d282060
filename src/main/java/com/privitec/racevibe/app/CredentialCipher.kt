/*
 * Abstracts turning credential bytes into an encrypted envelope and back, letting failures from
 * the Java keystore and crypto APIs escape as the checked exceptions it declares.
 */
package com.privitec.racevibe.app

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface CredentialCipher {
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Only encrypt may return null; decrypt's non-null type means it yields bytes or throws.
     */
    fun encrypt(plaintext: ByteArray): ByteArray?

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun decrypt(envelope: ByteArray): ByteArray

    /**
     * By default this does nothing and reports false; implementations override it.
     */
    fun invalidate(): Boolean = false
}
