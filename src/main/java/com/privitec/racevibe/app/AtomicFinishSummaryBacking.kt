/*
 * Persists one blob of 1 to 1024 bytes through Android's AtomicFile, so a replace either commits
 * fully or leaves the previous contents in place; read and replace apply the same bounds.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File

internal class AtomicFinishSummaryBacking(
    file: File,
) : CredentialBlobBacking {
    private val atomicFile = AtomicFile(file)

    /**
     * Any exception, a missing file, or a length outside 1..1024 yields null.
     */
    override fun read(): ByteArray? = runCatching {
        val backing = atomicFile.baseFile
        if (backing.isFile && backing.length() in 1L..1024L) atomicFile.readFully() else null
    }.getOrNull()

    override fun replace(value: ByteArray): Boolean {
        if (value.isEmpty() || value.size > 1024) return false
        var output: java.io.FileOutputStream? = null
        return try {
            atomicFile.baseFile.parentFile?.mkdirs()
            output = atomicFile.startWrite()
            output.write(value)
            output.fd.sync()
            atomicFile.finishWrite(output)
            true
        } catch (_: Exception) {
            // Rolls back only when startWrite produced a stream.
            output?.let(atomicFile::failWrite)
            false
        }
    }

    override fun clear(): Boolean {
        atomicFile.delete()
        return !atomicFile.baseFile.exists()
    }
}
