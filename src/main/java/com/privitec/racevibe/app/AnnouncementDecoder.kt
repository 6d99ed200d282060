/*
 * Turns a raw announcement payload into an AnnouncementSnapshot, or returns null when any check
 * fails. snapshot parses the bytes through StrictJson and checks the root keys and counters. It
 * then passes each array element to notice, which checks every field, the audience (through
 * validAudience and validAppVersionAudience) and any deeplink. One failure anywhere, including a
 * single bad notice, discards the whole snapshot rather than skipping that notice. The object
 * keeps only constant patterns and limits, so nothing carries over between calls.
 */
package com.privitec.racevibe.app

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

object AnnouncementDecoder {
    /**
     * Size limit handed to StrictJson.objectValue, equal to 262144 bytes.
     */
    const val MaximumBytes = 256 * 1024
    /**
     * A notices array of 33 or more elements rejects the whole snapshot.
     */
    private const val MaximumNotices = 32
    private val RootKeys = setOf("schema_version", "snapshot_revision", "generated_at_ms", "notices")
    private val NoticeKeys = setOf(
        "notice_id",
        "revision",
        "notice_type",
        "audience",
        "priority",
        "title",
        "body",
        "deeplink",
        "starts_at_ms",
        "ends_at_ms",
        "repeat_after_ms",
    )
    /**
     * The fixed prefix must be followed by 12 to 48 lowercase letters or digits, so an
     * 11-character suffix fails.
     */
    private val NoticeId = Regex("^rvnotice_[a-z0-9]{12,48}$")
    private val EventId = Regex("")
    private val CourseId = Regex("")
    private val Semver = Regex("")

    // Rejects text that looks like e-mail addresses, long digit runs, bearer tokens or internal references.
    private val ForbiddenText = Regex(
        pattern = "([A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}|\\b\\d{7,}\\b|bearer\\s+|account[_ -]?ref|participant[_ -]?ref)",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Reports every failure as null rather than throwing. schema_version must be exactly 1, and
     * both the revision and the timestamp must be at least 1.
     */
    fun snapshot(bytes: ByteArray): AnnouncementSnapshot? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, RootKeys)) return null
        if ((StrictJson.strictLong(root.opt("schema_version")) ?: return null) != 1L) return null
        val revision = StrictJson.strictLong(root.opt("snapshot_revision"))?.takeIf { it >= 1L } ?: return null
        val generatedAt = StrictJson.strictLong(root.opt("generated_at_ms"))?.takeIf { it >= 1L } ?: return null
        val notices = StrictJson.arrayAt(root, "notices") ?: return null
        if (notices.length() > MaximumNotices) return null
        // Keys combine id and revision, so the same notice_id may appear twice only with different
        // revisions; an exact repeat rejects the snapshot.
        val seen = mutableSetOf<AnnouncementKey>()
        val decoded = (0 until notices.length()).map { index ->
            val item = notices.opt(index) as? JSONObject ?: return null
            notice(item)?.also { if (!seen.add(it.key)) return null } ?: return null
        }
        return AnnouncementSnapshot(revision, generatedAt, decoded)
    }

    private fun notice(item: JSONObject): AnnouncementNotice? {
        if (!StrictJson.exactKeys(item, NoticeKeys)) return null
        val id = (item.opt("notice_id") as? String)?.takeIf(NoticeId::matches) ?: return null
        val revision = StrictJson.strictLong(item.opt("revision"))?.takeIf { it >= 1L } ?: return null
        val type = (item.opt("notice_type") as? String)?.let { AnnouncementType.fromWire(it) } ?: return null
        // The inclusive range 0 to 1000 makes the narrowing to Int lossless.
        val priority = StrictJson.strictLong(item.opt("priority"))?.takeIf { it in 0L..1_000L }?.toInt() ?: return null
        val title = item.publicText("title", 1..120) ?: return null
        val body = item.publicText("body", 1..1_200) ?: return null
        val startsAt = StrictJson.strictLong(item.opt("starts_at_ms"))?.takeIf { it >= 1L } ?: return null
        // The end must be strictly after the start, so a zero-length window is rejected.
        val endsAt = StrictJson.strictLong(item.opt("ends_at_ms"))?.takeIf { it > startsAt } ?: return null
        val audience = item.opt("audience") as? JSONObject ?: return null
        if (!validAudience(audience)) return null
        // JSON null means no repeat. Otherwise the value must lie between 900000 ms (15 minutes)
        // and 86400000 ms (24 hours) inclusive, and any other type or value rejects the notice.
        val repeatAfter = when (val value = item.opt("repeat_after_ms")) {
            JSONObject.NULL -> null
            else -> StrictJson.strictLong(value)?.takeIf { it in 15 * 60_000L..24 * 60 * 60_000L } ?: return null
        }
        // Only urgent popups repeat, and they must always carry a repeat interval.
        if ((type == AnnouncementType.URGENT_POPUP) != (repeatAfter != null)) return null
        // A non-string value, or a link that deeplink refuses, drops the whole notice, not just
        // the link.
        val deeplink = when (val value = item.opt("deeplink")) {
            JSONObject.NULL -> null
            else -> deeplink(value as? String ?: return null) ?: return null
        }
        return AnnouncementNotice(
            key = AnnouncementKey(id, revision),
            type = type,
            priority = priority,
            title = title,
            body = body,
            deeplink = deeplink,
            startsAtMs = startsAt,
            endsAtMs = endsAt,
            repeatAfterMs = repeatAfter,
        )
    }

    /**
     * Length is counted in UTF-16 chars, and newline and tab are the only control characters
     * allowed. Any ForbiddenText match rejects the text, for example a body containing an 8-digit
     * number.
     */
    private fun JSONObject.publicText(name: String, length: IntRange): String? {
        val value = opt(name) as? String ?: return null
        if (value.length !in length || value.any {
                Character.isISOControl(it) && it != '\n' && it != '\t'
            } || ForbiddenText.containsMatchIn(value)
        ) return null
        return value
    }

    /**
     * Returns raw unchanged when accepted. The regex already limits the input to the racevibe
     * scheme and letters, digits, slash, underscore and hyphen, so '?' and '#' cannot pass. The
     * URI checks then confirm the scheme and that there is no query or fragment.
     */
    fun deeplink(raw: String): String? {
        if (raw.length > 220 || !Regex("^racevibe://[A-Za-z0-9/_-]{1,200}$").matches(raw)) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme != "racevibe" || uri.query != null || uri.fragment != null) return null
        val route = listOfNotNull(uri.host).plus((uri.path ?: "").split(*charArrayOf()).filter(String::isNotEmpty)).joinToString("/")
        // Only three fixed routes are accepted, plus events/ followed by text that matches
        // EventId.
        val accepted = when {
            route == "events" || route == "runner/gear" || route == "profile/staff" -> true
            route.startsWith("events/") -> route.removePrefix("events/").matches(EventId)
            else -> false
        }
        return raw.takeIf { accepted }
    }

    /**
     * Dispatches on scope, and each scope requires exactly its own key set. An unknown or
     * non-string scope yields false.
     */
    private fun validAudience(audience: JSONObject): Boolean = when (audience.opt("scope")) {
        "GLOBAL" -> StrictJson.exactKeys(audience, setOf("scope"))
        "EVENT" -> StrictJson.exactKeys(audience, setOf("scope", "event_id")) &&
            (audience.opt("event_id") as? String)?.matches(EventId) == true
        "COURSE" -> StrictJson.exactKeys(audience, setOf("scope", "event_id", "course_id")) &&
            (audience.opt("event_id") as? String)?.matches(EventId) == true &&
            (audience.opt("course_id") as? String)?.matches(CourseId) == true
        "ROLE" -> {
            // Requires 1 to 3 distinct roles from the fixed set, so ["RUNNER","RUNNER"] fails the
            // distinct check.
            StrictJson.exactKeys(audience, setOf("scope", "roles")) &&
                audience.stringList("roles")?.let { roles -> roles.size in 1..3 && roles.toSet().size == roles.size && roles.all { it in setOf("RUNNER", "SUPPORTER", "STAFF") } } == true
        }
        "APP_VERSION" -> validAppVersionAudience(audience)
        else -> false
    }

    /**
     * Requires 1 or 2 distinct platforms and a minimum_version. maximum_version_exclusive may be
     * JSON null for an open-ended range.
     */
    private fun validAppVersionAudience(audience: JSONObject): Boolean {
        if (!StrictJson.exactKeys(audience, setOf("scope", "platforms", "minimum_version", "maximum_version_exclusive"))) return false
        val platforms = audience.stringList("platforms") ?: return false
        if (platforms.size !in 1..2 || platforms.toSet().size != platforms.size ||
            platforms.any { it != "" && it != "ANDROID" }
        ) return false
        val minimum = (audience.opt("minimum_version") as? String)?.takeIf(Semver::matches) ?: return false
        val maximum = when (val value = audience.opt("maximum_version_exclusive")) {
            JSONObject.NULL -> null
            !is String -> return false
            else -> value.takeIf(Semver::matches) ?: return false
        }
        // When minimum equals maximum, compareVersion returns 0, so an empty range is rejected.
        return maximum == null || compareVersion(minimum, maximum) < 0
    }

    /**
     * Yields null when the field is missing or not an array, has more than 8 elements, or contains
     * any non-String element.
     */
    private fun JSONObject.stringList(name: String): List<String>? {
        val values = opt(name) as? JSONArray ?: return null
        if (values.length() > 8) return null
        return (0 until values.length()).map { values.opt(it) as? String ?: return null }
    }

    /**
     * Compares the first three parts numerically and returns at the first difference, so parts
     * 2,10,0 rank above 2,9,5 at index 1.
     */
    private fun compareVersion(left: String, right: String): Int {
        val leftParts = left.split(*charArrayOf()).map(String::toLong)
        val rightParts = right.split(*charArrayOf()).map(String::toLong)
        for (index in 0..2) {
            if (leftParts[index] != rightParts[index]) return leftParts[index].compareTo(rightParts[index])
        }
        return 0
    }
}
