/*
 * Decodes a version-policy JSON payload into AppVersionPolicy, returning null at the first failed
 * check instead of throwing. StrictJson bounds the size and demands exactly the listed keys; then
 * schema 1 and platform ANDROID are checked, both build identities parsed, and mode, timestamp,
 * etag, store URL and message validated in that order. Any mode other than NONE must carry both a
 * store URL and a message.
 */
package com.privitec.racevibe.app

import java.net.URI
import org.json.JSONObject

internal object AppVersionPolicyDecoder {
    const val MaximumBytes = 64 * 1024

    private val Keys = setOf(
        "schema_version", "platform", "minimum_supported_version", "minimum_supported_build",
        "latest_version", "latest_build", "mode", "store_url", "message", "updated_at_ms", "etag",
    )

    fun decode(bytes: ByteArray): AppVersionPolicy? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, Keys)) return null
        if (
            StrictJson.strictLong(json.opt("schema_version")) != 1L ||
            json.opt("platform") != "ANDROID"
        ) {
            return null
        }

        val minimum = identity(json, "minimum_supported_version", "minimum_supported_build")
            ?: return null
        val latest = identity(json, "latest_version", "latest_build") ?: return null
        // A latest identity below the minimum is rejected, so a decoded policy never has latest
        // trailing minimum.
        if (latest.isBelow(minimum)) return null
        // valueOf is case-sensitive and throws on unknown names, so "required" decodes to null.
        val mode = (json.opt("mode") as? String)
            ?.let { runCatching { AppUpdateMode.valueOf(it) }.getOrNull() }
            ?: return null
        val updatedAtMs = StrictJson.strictLong(json.opt("updated_at_ms")) ?: return null
        if (updatedAtMs <= 0) return null
        val etag = json.opt("etag") as? String ?: return null
        if (!validEtag(etag)) return null
        val storeUrl = nullableString(json, "store_url")
        // An explicit JSON null means absent; any other non-string value, such as a number,
        // rejects the payload.
        if (storeUrl == null && !json.isNull("store_url")) return null
        val message = nullableString(json, "message")
        if (message == null && !json.isNull("message")) return null
        // Present values are validated even under NONE.
        if (storeUrl != null && !validPlayStoreUrl(storeUrl)) return null
        if (message != null && !validMessage(message)) return null
        // RECOMMENDED and REQUIRED both need a URL and a message; only NONE may omit them.
        if (mode != AppUpdateMode.NONE && (storeUrl == null || message == null)) return null

        return AppVersionPolicy(etag, minimum, latest, mode, storeUrl, message, updatedAtMs)
    }

    /** Accepts only the exact Play Store detail URL of this app; no query,
     * fragment, or host variants. */
    fun validPlayStoreUrl(raw: String): Boolean {
        // Leading or trailing whitespace is refused outright.
        if (raw != raw.trim()) return false
        val uri = runCatching { URI(raw) }.getOrElse { return false }
        val host = uri.host ?: return false
        // The query must match exactly, so adding "&hl=en" fails; port -1 means no port was
        // written.
        return uri.scheme == "https" &&
            host.equals("play.google.com", ignoreCase = true) &&
            uri.userInfo == null && uri.port == -1 &&
            uri.path == "/store/apps/details" &&
            uri.rawQuery == "id=com.privitec.racevibe" &&
            uri.fragment == null
    }

    private fun identity(json: JSONObject, versionKey: String, buildKey: String): AppBuildIdentity? {
        val version = json.opt(versionKey) as? String ?: return null
        val build = StrictJson.strictLong(json.opt(buildKey)) ?: return null
        return AppBuildIdentity.parse(version, build)
    }

    private fun nullableString(json: JSONObject, key: String): String? =
        json.opt(key) as? String

    /**
     * Seventy characters is the 6-character prefix plus 64 lowercase hex digits; uppercase hex
     * fails.
     */
    private fun validEtag(value: String): Boolean =
        value.length == 70 && value.startsWith("rvver_") &&
            value.drop(6).all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Accepts 1 to 240 characters, with no surrounding whitespace and no control characters such
     * as newlines.
     */
    private fun validMessage(value: String): Boolean =
        value == value.trim() && value.length in 1..240 && value.none(Char::isISOControl)
}
