/*
 * Contract to read a stored credential, check whether its artifact exists, and consume it; every
 * call may throw AccountException.
 */
package com.privitec.racevibe.app

internal interface LegacyAccountCredentialSource {
    @Throws(AccountException::class)
    fun read(): LegacyAccountCredential?

    @Throws(AccountException::class)
    fun hasArtifact(): Boolean

    @Throws(AccountException::class)
    fun consume()
}
