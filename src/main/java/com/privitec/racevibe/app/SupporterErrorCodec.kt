/*
 * Reads the code from a JSON error body holding exactly code and detail, or returns null.
 */
package com.privitec.racevibe.app

object SupporterErrorCodec {
    fun code(bytes: ByteArray): String? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, setOf("code", "detail"))) return null
        val code = StrictJson.boundedString(root.opt("code"), 1..64) ?: return null
        if (!code.all { it in 'a'..'z' || it == '_' }) return null
        // detail must be a 1 to 512 char string but is not returned.
        StrictJson.boundedString(root.opt("detail"), 1..512) ?: return null
        return code
    }

    private const val MaximumBytes = 8 * 1024
}
