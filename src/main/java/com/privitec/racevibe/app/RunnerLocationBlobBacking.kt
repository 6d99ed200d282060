/*
 * Stores one byte blob; read may return null, and replace reports success.
 */
package com.privitec.racevibe.app

internal interface RunnerLocationBlobBacking {
    fun read(): ByteArray?
    fun replace(bytes: ByteArray): Boolean
}
