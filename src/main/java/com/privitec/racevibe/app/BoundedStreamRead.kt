/*
 * Reads at most limit bytes, stopping early at end of stream and trimming the array to the bytes
 * that arrived; any bytes past limit stay unread.
 */
package com.privitec.racevibe.app

import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun InputStream.readBoundedBytes(limit: Int): ByteArray {
    require(limit >= 0) { "bounded read limit cannot be negative" }
    if (limit == 0) return ByteArray(0)
    val output = ByteArray(limit)
    var offset = 0
    while (offset < output.size) {
        val count = read(output, offset, output.size - offset)
        if (count <= 0) break
        offset += count
    }
    return if (offset == output.size) output else output.copyOf(offset)
}
