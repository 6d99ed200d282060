/*
 * Keeps one byte blob of at most 512 KiB in a file through AtomicFile. read returns null for a
 * missing, empty, oversized or unreadable file, and replace writes, syncs and commits the whole
 * blob or rolls it back.
 */
package com.privitec.racevibe.app

import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream

class FileRunnerCheerInboxBlobBacking(private val file: File) : RunnerLocationBlobBacking {
  private val atomic = AtomicFile(file)

  override fun read(): ByteArray? {
    val size = atomic.baseFile.takeIf(File::isFile)?.length() ?: return null
    if (size !in 1..MaximumBytes.toLong()) return null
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
      // Forces the bytes to disk before the write is committed.
      output.fd.sync()
      atomic.finishWrite(output)
      true
    } catch (_: Exception) {
      output?.let(atomic::failWrite)
      false
    }
  }

  private companion object {
    const val MaximumBytes = 512 * 1024
  }
}
