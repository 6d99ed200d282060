/*
 * Stores one byte blob: read may give null, and replace and clear return Boolean.
 */
package com.privitec.racevibe.app

interface CredentialBlobBacking {
    fun read(): ByteArray?
    fun replace(value: ByteArray): Boolean
    fun clear(): Boolean
}
