/*
 * Stores one blob through Android's AtomicFile with a caller-chosen maximumBytes limit applied on
 * both read and write, so empty or oversized data is neither written nor returned.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File

class AtomicJsonBlobBacking(
    file: File,
    private val maximumBytes: Int,
) : CredentialBlobBacking {
    private val atomicFile = AtomicFile(file)

    override fun read(): ByteArray? = runCatching {
        val backing = atomicFile.baseFile
        // With maximumBytes 0 the range 1..0 is empty, so every read returns null.
        if (backing.isFile && backing.length() in 1..maximumBytes.toLong()) {
            atomicFile.readFully()
        } else {
            null
        }
    }.getOrNull()

    override fun replace(value: ByteArray): Boolean {
        if (value.isEmpty() || value.size > maximumBytes) return false
        var output: java.io.FileOutputStream? = null
        return try {
            atomicFile.baseFile.parentFile?.mkdirs()
            output = atomicFile.startWrite()
            output.write(value)
            // Forces the bytes to storage before finishWrite commits them.
            output.fd.sync()
            atomicFile.finishWrite(output)
            true
        } catch (_: Exception) {
            output?.let(atomicFile::failWrite)
            false
        }
    }

    override fun clear(): Boolean {
        atomicFile.delete()
        return !atomicFile.baseFile.exists()
    }
}
