/*
 * Keeps one byte blob of 1 byte to 8 MiB in a file through AtomicFile. replace rejects
 * out-of-range input, then commits the whole blob or rolls back on any exception.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream

class FileRunnerLocationBlobBacking(private val file: File) : RunnerLocationBlobBacking {
  private val atomic = AtomicFile(file)

  override fun read(): ByteArray? {
    val size = atomic.baseFile.takeIf(File::isFile)?.length() ?: return null
    if (size !in 1..MaximumBytes.toLong()) return null
    // The length check avoids reading oversized files, and this check bounds the bytes actually
    // read.
    return runCatching { atomic.readFully() }.getOrNull()?.takeIf { it.size <= MaximumBytes }
  }

  override fun replace(bytes: ByteArray): Boolean {
    if (bytes.size !in 1..MaximumBytes) return false
    val parent = atomic.baseFile.parentFile ?: return false
    if (!parent.exists() && !parent.mkdirs()) return false
    var output: FileOutputStream? = null
    return try {
      output = atomic.startWrite()
      output.write(bytes)
      output.fd.sync()
      atomic.finishWrite(output)
      true
    } catch (_: Exception) {
      output?.let(atomic::failWrite)
      false
    }
  }

  private companion object {
    const val MaximumBytes = 8 * 1024 * 1024
  }
}
