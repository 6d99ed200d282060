/*
 * Parses a decrypted legacy credential blob into a LegacyAccountCredential and returns null on any
 * malformed or invalid input instead of throwing.
 */
package com.privitec.racevibe.app

import java.io.ByteArrayInputStream
import java.io.DataInputStream

internal object RvasLegacyAccountCredentialCodec {
    const val MaximumPlaintextBytes = 2048
    private const val PlaintextVersion = 1

    /**
     * Layout: an int version, then UTF account ref and token, a long expiry, then UTF email and
     * display name. Failed requires and stream read errors are both caught by runCatching.
     */
    fun decode(plaintext: ByteArray): LegacyAccountCredential? = runCatching {
        require(plaintext.size in 1..MaximumPlaintextBytes)
        val input = DataInputStream(ByteArrayInputStream(plaintext))
        require(input.readInt() == PlaintextVersion)
        val credential = LegacyAccountCredential(
            accountRef = input.readUTF(),
            token = input.readUTF(),
            expiresAtMs = input.readLong(),
            email = input.readUTF(),
            displayName = input.readUTF(),
        )
        // Rejects any bytes left after the last field.
        require(input.read() == -1)
        require(AccountIdentifier.isAccountRef(credential.accountRef))
        require(AccountIdentifier.isSessionToken(credential.token))
        require(credential.expiresAtMs > 0L)
        // The email and display name must already equal what the input policy returns, so values
        // that would need normalising are rejected.
        require(AccountInputPolicy.email(credential.email) == credential.email)
        require(AccountInputPolicy.displayName(credential.displayName) == credential.displayName)
        credential
    }.getOrNull()
}
