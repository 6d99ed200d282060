/*
 * Decodes consent-answer JSON bytes into a Result, failing on malformed input, a wrong key set, a
 * schema other than 1, or a non-boolean value.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

internal object RunnerVisibilityConsentAnswerDecoder {
    const val MaximumBytes = 4096
    private val Keys = setOf("schema_version", "public_progress_visibility_consented")
    fun decode(bytes: ByteArray): Result<Boolean?> {
        val root = StrictJson.objectValue(bytes, MaximumBytes)
            ?: return Result.failure(IllegalArgumentException("malformed"))
        return if (!StrictJson.exactKeys(root, Keys)) Result.failure(IllegalArgumentException("keys"))
        else if (StrictJson.strictLong(root.opt("schema_version")) != 1L) Result.failure(IllegalArgumentException("schema"))
        else when (val value = root.opt("public_progress_visibility_consented")) {
            // A null or JSON null value succeeds with null, so an absent answer is not an error.
            null, JSONObject.NULL -> Result.success(null)
            is Boolean -> Result.success(value)
            else -> Result.failure(IllegalArgumentException("value"))
        }
    }
}
