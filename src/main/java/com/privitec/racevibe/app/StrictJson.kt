/*
 * Validates JSON bytes and extracts typed fields without coercion. objectValue checks the size, a
 * UTF-8 round trip and a DuplicateKeyParser check before parsing. The other helpers then check a
 * parsed object's key set and narrow its values, returning null or false instead of throwing.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

object StrictJson {
    fun objectValue(bytes: ByteArray, maximumBytes: Int): JSONObject? {
        // Empty input and anything over maximumBytes are rejected before decoding.
        if (bytes.isEmpty() || bytes.size > maximumBytes) return null
        val text = bytes.toString(Charsets.UTF_8)
        // Invalid UTF-8 decodes to replacement characters that re-encode to different bytes, so
        // the comparison fails.
        if (!text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) return null
        if (!DuplicateKeyParser(text).validSingleValue()) return null
        return runCatching { JSONObject(text) }.getOrNull()
    }

    fun exactKeys(
        value: JSONObject,
        required: Set<String>,
        optional: Set<String> = emptySet(),
    ): Boolean {
        val actual = value.keys().asSequence().toSet()
        return actual.containsAll(required) && actual.all { it in required || it in optional }
    }

    /**
     * Only integral boxed types pass, so 3.0 or "3" yields null.
     */
    fun strictLong(value: Any?): Long? =
        when (value) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }

    fun strictBoolean(value: Any?): Boolean? =
        when (value) {
            is Boolean -> value
            else -> null
        }

    fun boundedString(value: Any?, range: IntRange): String? =
        when (value) {
            is String ->
                value
                    .takeIf { it.length in range && it.none(Char::isISOControl) }
            else -> null
        }

    fun objectAt(value: JSONObject, key: String): JSONObject? =
        value.opt(key) as? JSONObject

    fun arrayAt(value: JSONObject, key: String): JSONArray? =
        value.opt(key) as? JSONArray
}
