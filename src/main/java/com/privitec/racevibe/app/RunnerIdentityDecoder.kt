/*
 * Parses and checks a runner identity JSON document, returning null on any problem rather than
 * throwing. decode first checks the expected ids, then reads a bounded, strict JSON object with
 * exactly the known keys and schema version 1. It then checks each field's type, length and format
 * before comparing ids with the expected ones. gearCatalog and validSourceUrl apply the same
 * all-or-nothing approach to the nested catalog.
 */
package com.privitec.racevibe.app

import java.net.URI
import java.util.Locale
import org.json.JSONObject

object RunnerIdentityDecoder {
    /**
     * Limit, in bytes, for the document passed to StrictJson.objectValue (16 KiB).
     */
    const val MaximumBytes = 16 * 1024
    private val RootKeys = setOf(
        "schema_version", "event_id", "event_display_name", "course_id",
        "course_label", "bib", "verified_at_ms", "gear_catalog",
    )
    private val GearKeys = setOf(
        "catalog_version", "source_label", "source_url", "published_at_ms", "item_count",
    )

    fun decode(bytes: ByteArray, expectedEventId: String, expectedCourseId: String? = null): RunnerIdentity? {
        // Invalid expected ids fail fast, before any parsing.
        if (!validSlug(expectedEventId) || expectedCourseId?.let(::validSlug) == false) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        // Exact key match means missing or extra keys both reject the document, including
        // gear_catalog, which must be present even when null.
        if (!StrictJson.exactKeys(root, RootKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != 1L
        ) return null
        val eventId = StrictJson.boundedString(root.opt("event_id"), 3..40)
            ?.takeIf(::validSlug) ?: return null
        val eventName = StrictJson.boundedString(root.opt("event_display_name"), 1..120)
            ?: return null
        val courseId = StrictJson.boundedString(root.opt("course_id"), 3..40)
            ?.takeIf(::validSlug) ?: return null
        val course = StrictJson.boundedString(root.opt("course_label"), 1..40) ?: return null
        val bib = StrictJson.boundedString(root.opt("bib"), 1..16)?.takeIf(::validBib) ?: return null
        val verifiedAt = StrictJson.strictLong(root.opt("verified_at_ms"))?.takeIf { it > 0 }
            ?: return null
        // Ids are compared only after every field has passed its own checks.
        if (eventId != expectedEventId || expectedCourseId?.let { courseId != it } == true) return null
        // JSON null means no catalog, while a catalog object that fails validation rejects the
        // whole identity rather than being dropped; any other type also rejects.
        val gear = when (val value = root.opt("gear_catalog")) {
            JSONObject.NULL -> null
            is JSONObject -> gearCatalog(value) ?: return null
            else -> return null
        }
        return RunnerIdentity(
            eventId, eventName, courseId, course, bib, verifiedAt, gear,
        )
    }

    /**
     * Only A–Z, digits and hyphens, 3 to 40 characters, with no hyphen at either end: "CITY-10K"
     * passes, while "city-10k" and "-ABC" fail.
     */
    fun validSlug(value: String): Boolean =
        value.length in 3..40 && value.first().isLetterOrDigit() && value.last().isLetterOrDigit() &&
            value.all { it in 'A'..'Z' || it.isDigit() || it == '-' }

    // Untrimmed values and all-digit values of eight or more characters are rejected.
    private fun validBib(value: String): Boolean =
        value == value.trim() &&
            (value.length < 8 || value.any { !it.isDigit() })

    private fun gearCatalog(root: JSONObject): RunnerGearCatalogMetadata? {
        if (!StrictJson.exactKeys(root, GearKeys)) return null
        // 1 to 64 characters of letters, digits, dot, underscore or hyphen, starting with a letter
        // or digit.
        val version = (root.opt("catalog_version") as? String)
            ?.takeIf { it.length in 1..64 && it.first().isLetterOrDigit() &&
                it.all { c -> c.isLetterOrDigit() || c in setOf('.', '_', '-') } }
            ?: return null
        val label = StrictJson.boundedString(root.opt("source_label"), 2..96) ?: return null
        val url = (root.opt("source_url") as? String)?.takeIf(::validSourceUrl) ?: return null
        val published = StrictJson.strictLong(root.opt("published_at_ms"))
            ?.takeIf { it > 0 } ?: return null
        val count = StrictJson.strictLong(root.opt("item_count"))
            ?.takeIf { it in 1..100 }?.toInt() ?: return null
        return RunnerGearCatalogMetadata(
            version, label, url, published, count,
        )
    }

    private fun validSourceUrl(value: String): Boolean {
        if (value.length > 512 || value.any(Char::isWhitespace) ||
            value.any { Character.isISOControl(it) }
        ) return false
        // A string java.net.URI cannot parse is rejected instead of throwing.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        return uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            uri.host != null && uri.userInfo == null && uri.fragment == null
    }
}
