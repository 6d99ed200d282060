/*
 * Persists the unconfirmed-finish blob in an AtomicFile capped at 8192 bytes, with identical
 * bounds on read and replace and exceptions mapped to null or false.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File

internal class AtomicUnconfirmedFinishBacking(
    file: File,
) : CredentialBlobBacking {
    private val atomicFile = AtomicFile(file)

    override fun read(): ByteArray? = runCatching {
        val backing = atomicFile.baseFile
        if (backing.isFile && backing.length() in 1L..8192L) atomicFile.readFully() else null
    }.getOrNull()

    override fun replace(value: ByteArray): Boolean {
        // An empty value or an 8193-byte one returns false without touching the file.
        if (value.isEmpty() || value.size > 8192) return false
        var output: java.io.FileOutputStream? = null
        return try {
            atomicFile.baseFile.parentFile?.mkdirs()
            output = atomicFile.startWrite()
            output.write(value)
            output.fd.sync()
            atomicFile.finishWrite(output)
            true
        } catch (_: Exception) {
            output?.let(atomicFile::failWrite)
            false
        }
    }

    override fun clear(): Boolean {
        // Reports success by checking that the base file is gone after delete.
        atomicFile.delete()
        return !atomicFile.baseFile.exists()
    }
}
