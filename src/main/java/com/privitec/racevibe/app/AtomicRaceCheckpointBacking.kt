/*
 * Keeps a race checkpoint blob in an AtomicFile limited to 1..24,576 bytes (24 KiB). Reads and
 * writes enforce the same bounds, and failures come back as null or false rather than exceptions.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File

internal class AtomicRaceCheckpointBacking(
    file: File,
) : CredentialBlobBacking {
    private val atomicFile = AtomicFile(file)

    override fun read(): ByteArray? = runCatching {
        val backing = atomicFile.baseFile
        // An empty or 24,577-byte base file is treated as absent.
        if (!backing.isFile || backing.length() !in 1L..24_576L) {
            null
        } else {
            atomicFile.readFully()
        }
    }.getOrNull()

    override fun replace(value: ByteArray): Boolean {
        if (value.isEmpty() || value.size > 24_576) return false
        var output: java.io.FileOutputStream? = null
        return try {
            // If mkdirs fails, startWrite throws and the catch below turns that into false.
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
        atomicFile.delete()
        return !atomicFile.baseFile.exists()
    }
}
