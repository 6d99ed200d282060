/*
 * Turns raw JSON response bytes into event summaries and account event lists, rejecting the whole
 * payload on any mismatch. Each public entry point reads a size-capped object through StrictJson,
 * demands an exact key set and, where required, a fixed schema_version. It then hands each element
 * to accessibleEvent or summary, which in turn call supporterWindow and the website URL check.
 * Failures return null rather than throwing, and a single bad element nulls out the whole list.
 */
package com.privitec.racevibe.app

import java.net.URI
import org.json.JSONObject

object EventCatalogDecoder {
    /**
     * Byte cap passed to StrictJson.objectValue for every payload decoded here: 256 * 1024 =
     * 262144 bytes.
     */
    const val MaximumBytes = 256 * 1024

    /**
     * Expects a top-level object whose only key is events, holding at most 100 summaries; returns
     * null if anything fails.
     */
    fun publicEvents(bytes: ByteArray): List<EventSummary>? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, setOf("events"))) return null
        val events = StrictJson.arrayAt(json, "events") ?: return null
        if (events.length() > 100) return null
        // The return inside the List builder lambda exits publicEvents itself, so one invalid
        // element makes the whole result null rather than a shorter list.
        return List(events.length()) { summary(events.opt(it)) ?: return null }
    }

    fun accountEvents(bytes: ByteArray): List<AccessibleEvent>? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, setOf("schema_version", "events", "as_of_ms", "truncated"))) return null
        if (StrictJson.strictLong(json.opt("schema_version")) != 1L) return null
        // A missing or non-numeric as_of_ms becomes 0 through the elvis, so it fails the same
        // positive-value test; the value is only checked, never kept.
        if ((StrictJson.strictLong(json.opt("as_of_ms")) ?: 0L) <= 0L) return null
        // truncated must be a boolean, but its value is discarded after the check.
        StrictJson.strictBoolean(json.opt("truncated")) ?: return null
        val events = StrictJson.arrayAt(json, "events") ?: return null
        if (events.length() > 100) return null
        // Same all-or-nothing rule as publicEvents: the first invalid entry returns null from
        // accountEvents.
        return List(events.length()) { accessibleEvent(events.opt(it)) ?: return null }
    }

    /**
     * Decodes a single-event envelope of schema 1; the inner event goes through the same checks as
     * each accountEvents entry.
     */
    fun accountEventReceipt(bytes: ByteArray): AccessibleEvent? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, setOf("schema_version", "event"))) return null
        if (StrictJson.strictLong(json.opt("schema_version")) != 1L) return null
        return accessibleEvent(json.opt("event"))
    }

    /**
     * Wraps a validated summary with its access mode and listed flag; all three keys must be
     * present and no others.
     */
    private fun accessibleEvent(value: Any?): AccessibleEvent? {
        val json = value as? JSONObject ?: return null
        if (!StrictJson.exactKeys(
                json,
                setOf("event_summary", "entry_access_mode", "is_listed"),
            )
        ) return null
        val summary = summary(json.opt("event_summary")) ?: return null
        val accessMode = enumValue<EventEntryAccessMode>(json.opt("entry_access_mode")) ?: return null
        val listed = StrictJson.strictBoolean(json.opt("is_listed")) ?: return null
        return AccessibleEvent(summary, accessMode, listed)
    }

    internal fun summary(value: Any?): EventSummary? {
        val json = value as? JSONObject ?: return null
        // The keys in SummaryKeys are checked as a set, with official_website_url passed
        // separately because it may be absent.
        if (!StrictJson.exactKeys(json, SummaryKeys, setOf("official_website_url"))) return null
        // Summaries use schema 2 while the wrappers around them use 1, so a wrapper's version says
        // nothing about the summary inside.
        if (StrictJson.strictLong(json.opt("schema_version")) != 2L) return null
        // Length 3 to 40, then the same identifier rule used for runner course descriptors.
        val eventId = StrictJson.boundedString(json.opt("event_id"), 3..40)
            ?.takeIf(::validEventSlug) ?: return null
        val name = StrictJson.boundedString(json.opt("name"), 1..120) ?: return null
        val displayDate = StrictJson.boundedString(json.opt("date_label"), 1..80) ?: return null
        val location = StrictJson.boundedString(json.opt("location_label"), 1..120) ?: return null
        // The range 0..255 keeps the later toInt conversion exact.
        val courseCount = StrictJson.strictLong(json.opt("course_count"))?.takeIf { it in 0L..255L } ?: return null
        val status = enumValue<EventStatus>(json.opt("status")) ?: return null
        val publicData = enumValue<PublicDataStatus>(json.opt("public_data_status")) ?: return null
        val sourceLabel = StrictJson.boundedString(json.opt("source_label"), 1..160) ?: return null
        // Only the length (20 to 30 characters) is checked; the text is kept as given, not parsed
        // as a timestamp.
        val sourceUpdatedAt = StrictJson.boundedString(json.opt("source_updated_at"), 20..30) ?: return null
        val startsAtMs = StrictJson.strictLong(json.opt("starts_at_ms"))?.takeIf { it > 0L } ?: return null
        // The end may equal the start: starts 1000 with ends 1000 passes, while ends 999 rejects
        // the summary.
        val endsAtMs = StrictJson.strictLong(json.opt("ends_at_ms"))?.takeIf { it >= startsAtMs } ?: return null
        val window = supporterWindow(json.opt("supporter_window")) ?: return null
        val officialWebsiteUrl =
            if (json.has("official_website_url")) {
                (json.opt("official_website_url") as? String)?.takeIf {
                    validOfficialWebsiteUrl(it)
                } ?: return null
            } else {
                null
            }
        return EventSummary(
            eventId,
            name,
            displayDate,
            location,
            officialWebsiteUrl,
            courseCount.toInt(),
            status,
            publicData,
            sourceLabel,
            sourceUpdatedAt,
            startsAtMs,
            endsAtMs,
            window,
        )
    }

    /**
     * Unlike closes and asOf, opens has no positivity check, only opens <= closes; for example,
     * opens 500 with closes 400 yields null.
     */
    private fun supporterWindow(value: Any?): SupporterWindow? {
        val json = value as? JSONObject ?: return null
        if (!StrictJson.exactKeys(
                json,
                setOf("schema_version", "state", "opens_at_ms", "closes_at_ms", "as_of_ms"),
            )
        ) return null
        if (StrictJson.strictLong(json.opt("schema_version")) != 1L) return null
        val state = enumValue<SupporterWindowState>(json.opt("state")) ?: return null
        val opens = StrictJson.strictLong(json.opt("opens_at_ms")) ?: return null
        val closes = StrictJson.strictLong(json.opt("closes_at_ms"))?.takeIf { it > 0L } ?: return null
        val asOf = StrictJson.strictLong(json.opt("as_of_ms"))?.takeIf { it > 0L } ?: return null
        return if (closes < opens) {
            null
        } else {
            SupporterWindow(state, opens, closes, asOf)
        }
    }

    /**
     * Matches the raw string against constant names exactly and case-sensitively; a non-string or
     * unknown name gives null, which every caller treats as rejection.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: Any?): T? =
        (value as? String)?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } }

    internal fun validEventSlug(value: String): Boolean =
        RunnerCourseDescriptorDecoder.validIdentifier(value)

    private fun validOfficialWebsiteUrl(value: String): Boolean {
        // Leading or trailing whitespace fails here instead of being trimmed away.
        if (value != value.trim()) return false

        // The URI constructor throws on malformed syntax, and runCatching turns that into
        // rejection; a URI with no parsed host also fails on the next line.
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        if (
            uri.scheme?.lowercase() != "https" ||
            uri.userInfo != null ||
            uri.fragment != null ||
            (uri.port != -1 && uri.port != 443)
        ) {
            return false
        }

        // Require a dotted public-looking name and reject explicit numeric/local targets.
        if (
            !host.contains('.') ||
            host.endsWith('.') ||
            ".." in host ||
            host == "localhost" ||
            host.endsWith(".localhost") ||
            host.endsWith(".local") ||
            host.endsWith(".internal") ||
            host.endsWith(".lan") ||
            ':' in host ||
            host.all { it.isDigit() || it == '.' }
        ) {
            return false
        }
        return true
    }

    /**
     * The required summary keys; supporter_window is a nested object decoded by supporterWindow.
     */
    private val SummaryKeys =
        setOf(
            "schema_version",
            "event_id",
            "name",
            "date_label",
            "location_label",
            "course_count",
            "status",
            "public_data_status",
            "source_label",
            "source_updated_at",
            "starts_at_ms",
            "ends_at_ms",
            "supporter_window",
        )
}
