/*
 * Persists one credential blob of 1 to 520 KiB (532,480 bytes) through AtomicFile. read yields
 * null on a missing, out-of-range or failing file, replace commits atomically or rolls back, and
 * clear deletes it.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream

class FileStaffDutyScheduleBacking(file: File) : CredentialBlobBacking {
  private val atomic = AtomicFile(file)

  override fun read(): ByteArray? =
      runCatching {
            val size = atomic.baseFile.takeIf(File::isFile)?.length()
            if (size in 1..(520 * 1024L)) atomic.readFully() else null
          }
          .getOrNull()

  override fun replace(value: ByteArray): Boolean {
    if (value.isEmpty() || value.size > 520 * 1024) return false
    var output: FileOutputStream? = null
    return try {
      atomic.baseFile.parentFile?.mkdirs()
      output = atomic.startWrite()
      output.write(value)
      output.fd.sync()
      atomic.finishWrite(output)
      true
    } catch (_: Exception) {
      output?.let(atomic::failWrite)
      false
    }
  }

  override fun clear(): Boolean {
    atomic.delete()
    // Success means the base file no longer exists.
    return !atomic.baseFile.exists()
  }
}
