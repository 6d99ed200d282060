/*
 * Stores race metrics in an AtomicFile. Reads return null unless the file holds 1 byte to 16 KiB,
 * while replace requires a resolvable parent directory and writes the given bytes without a length
 * check.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File

internal class AtomicRaceMetricsBacking(
    file: File,
) : CredentialBlobBacking {
    private val atomicFile = AtomicFile(file)

    /**
     * Unlike read in the other backings, exceptions from readFully propagate to the caller.
     */
    override fun read(): ByteArray? {
        val backing = atomicFile.baseFile
        return if (backing.isFile && backing.length() in 1..MaximumStoredBytes.toLong()) atomicFile.readFully() else null
    }

    override fun replace(value: ByteArray): Boolean {
        val parent = atomicFile.baseFile.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false

        var output: java.io.FileOutputStream? = null
        return try {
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
        // Success also requires that no sibling file with the .bak suffix remains.
        return !atomicFile.baseFile.exists() && !File(atomicFile.baseFile.path + ".bak").exists()
    }

    private companion object {
        const val MaximumStoredBytes = 16 * 1024
    }
}
