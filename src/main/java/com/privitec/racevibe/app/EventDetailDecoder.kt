/*
 * Turns raw event-detail bytes into a PublicEventDetail, or returns null if any part fails
 * validation. Checking runs top-down: decode reads the envelope and event summary, course checks
 * each course, baseline checks its optional technical baseline, and passages and cutoffs check
 * that baseline's row lists. Every helper returns null on the first bad field, and each caller
 * passes that null straight up, so one bad nested value rejects the whole payload. The checkpoint
 * count read from a course sets the expected length of both row lists in its baseline.
 */
package com.privitec.racevibe.app

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal object EventDetailDecoder {
    /**
     * Byte limit of 1 MiB, passed to StrictJson before anything is parsed.
     */
    const val MaximumBytes = 1024 * 1024

    fun decode(
        bytes: ByteArray,
        expectedEventId: String,
    ): PublicEventDetail? {
        // The requested ID is checked before the bytes are parsed, so a bad slug skips all JSON
        // work.
        if (!EventCatalogDecoder.validEventSlug(expectedEventId)) return null
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, setOf("event", "courses"))) return null
        val event = EventCatalogDecoder.summary(root.opt("event")) ?: return null
        // The response must describe the event that was asked for.
        if (event.eventId != expectedEventId) return null
        val courses = StrictJson.arrayAt(root, "courses") ?: return null
        // The course array must match the summary's own count and hold at most 64 entries.
        if (courses.length() > 64 || courses.length() != event.courseCount) return null
        // map is inline, so the return inside the lambda leaves decode itself: one bad course
        // discards the whole detail.
        val parsedCourses = (0 until courses.length()).map { index ->
            course(courses.opt(index), expectedEventId) ?: return null
        }
        // Course IDs must be unique; for example, IDs "a", "a" collapse to a set of size 1, which
        // is not 2, so the payload is rejected.
        if (parsedCourses.map { it.courseId }.toSet().size != parsedCourses.size) return null
        return PublicEventDetail(event, parsedCourses)
    }

    private fun course(value: Any?, expectedEventId: String): PublicCourseSummary? {
        val json = value as? JSONObject ?: return null
        if (!StrictJson.exactKeys(json, CourseKeys)) return null
        // Only schema version exactly 1 is accepted.
        if (StrictJson.strictLong(json.opt("schema_version")) != 1L) return null
        val eventId = StrictJson.boundedString(json.opt("event_id"), 1..96) ?: return null
        if (!EventCatalogDecoder.validEventSlug(eventId)) return null
        if (eventId != expectedEventId) return null
        val courseId = StrictJson.boundedString(json.opt("course_id"), 1..96) ?: return null
        if (!EventCatalogDecoder.validEventSlug(courseId)) return null
        val name = StrictJson.boundedString(json.opt("name"), 1..120) ?: return null
        val distanceLabel = StrictJson.boundedString(json.opt("distance_label"), 1..40) ?: return null
        // Allowed range is 0..64; this count also fixes the required length of the baseline's
        // checkpoint and cutoff arrays.
        val checkpointCount = StrictJson.strictLong(json.opt("checkpoint_count"))
            ?.takeIf { it in 0..64 }
            ?.toInt() ?: return null
        val sourceLabel = StrictJson.boundedString(json.opt("source_label"), 1..120) ?: return null
        val sourceUpdatedAt = StrictJson.boundedString(json.opt("source_updated_at"), 1..64) ?: return null
        if (!validTimestamp(sourceUpdatedAt)) return null
        // JSON null means the course has no baseline. An invalid object, any other type, or a
        // missing key (opt gives Kotlin null, not JSONObject.NULL) rejects the course.
        val technicalBaseline = when (val value = json.opt("technical_baseline")) {
            JSONObject.NULL -> null
            is JSONObject -> baseline(value, checkpointCount) ?: return null
            else -> return null
        }
        return PublicCourseSummary(
            eventId = eventId,
            courseId = courseId,
            name = name,
            distanceLabel = distanceLabel,
            checkpointCount = checkpointCount,
            sourceLabel = sourceLabel,
            sourceUpdatedAt = sourceUpdatedAt,
            technicalBaseline = technicalBaseline,
        )
    }

    private fun baseline(root: JSONObject, expectedCheckpointCount: Int): PublicTechnicalBaseline? {
        if (!StrictJson.exactKeys(root, BaselineKeys)) return null
        // opt returns Any?, so this equality check passes only for a string with exactly this
        // text.
        if (root.opt("baseline_kind") != "TECHNICAL_BASELINE") return null
        if (root.opt("approval_status") != "APPROVED") return null
        val packageVersion = StrictJson.boundedString(root.opt("package_version"), 1..64)
            ?.takeIf { it == "v1" } ?: return null
        // Double.MIN_VALUE is the smallest positive double, so 0.0 is rejected while any positive
        // distance up to 200 passes.
        val measuredDistanceKm = number(root.opt("measured_distance_km"), min = Double.MIN_VALUE, max = 200.0) ?: return null
        val ascentM = number(root.opt("ascent_m"), min = 0.0, max = 20000.0) ?: return null
        val trackPointCount = StrictJson.strictLong(root.opt("track_point_count"))
            ?.takeIf { it in 1..1000000 }
            ?.toInt() ?: return null
        val checkpoints = passages(root.opt("official_checkpoints"), expectedCheckpointCount) ?: return null
        val cutoffs = cutoffs(root.opt("official_cutoffs"), expectedCheckpointCount) ?: return null
        // The visit IDs are compared only when both lists are present, and they must match in the
        // same order; a null list on either side skips this check.
        if (checkpoints.value != null &&
            cutoffs.value != null &&
            checkpoints.value.map { it.visitId } != cutoffs.value.map { it.visitId }
        ) {
            return null
        }
        return PublicTechnicalBaseline(
            packageVersion = packageVersion,
            measuredDistanceKm = measuredDistanceKm,
            ascentM = ascentM,
            trackPointCount = trackPointCount,
            checkpoints = checkpoints.value,
            cutoffs = cutoffs.value,
        )
    }

    private fun passages(value: Any?, expectedCount: Int): NullableRows<PublicCoursePassage>? {
        // An explicit JSON null gives a wrapper holding a null list, which is valid. A null
        // wrapper means invalid.
        if (value == JSONObject.NULL) return NullableRows(null)
        val array = value as? JSONArray ?: return null
        if (array.length() != expectedCount || array.length() > 64) return null
        val rows = (0 until array.length()).map { index -> passage(array.opt(index)) ?: return null }
        if (rows.map { it.visitId }.toSet().size != rows.size) return null
        // Sequences must run 0, 1, 2, … in array order; for example, [0, 2] fails against the
        // indices [0, 1].
        if (rows.map { it.sequence } != rows.indices.toList()) return null
        // Cumulative distance may not decrease, but equal neighbours, such as 5.0 then 5.0, are
        // allowed.
        if (rows.zipWithNext().any { (left, right) -> left.cumulativeKm > right.cumulativeKm }) return null
        return NullableRows(rows)
    }

    private fun cutoffs(value: Any?, expectedCount: Int): NullableRows<PublicCourseCutoff>? {
        if (value == JSONObject.NULL) return NullableRows(null)
        val array = value as? JSONArray ?: return null
        if (array.length() != expectedCount || array.length() > 64) return null
        val rows = (0 until array.length()).map { index -> cutoff(array.opt(index)) ?: return null }
        // Cutoffs need unique visit IDs but have no sequence or distance ordering of their own;
        // baseline ties their order to the passages.
        if (rows.map { it.visitId }.toSet().size != rows.size) return null
        return NullableRows(rows)
    }

    private fun passage(value: Any?): PublicCoursePassage? {
        val json = value as? JSONObject ?: return null
        if (!StrictJson.exactKeys(json, PassageKeys)) return null
        val visitId = identifier(json.opt("visit_id"), maximumLength = 96) ?: return null
        val sequence = integer(json.opt("sequence"), min = 0, max = 63) ?: return null
        val checkpointId = identifier(json.opt("checkpoint_id"), maximumLength = 64) ?: return null
        val label = StrictJson.boundedString(json.opt("label"), 1..80) ?: return null
        val cumulativeKm = number(json.opt("cumulative_km"), min = 0.0, max = 200.0) ?: return null
        // segment_km may be JSON null; any other value must be a number in range.
        val segmentKm = when (val value = json.opt("segment_km")) {
            JSONObject.NULL -> null
            else -> number(value, min = 0.0, max = 200.0) ?: return null
        }
        val elevationM = integer(json.opt("elevation_m"), min = -500, max = 9000) ?: return null
        val visitOrdinal = integer(json.opt("visit_ordinal"), min = 1, max = 64) ?: return null
        val visitTotal = integer(json.opt("visit_total"), min = 1, max = 64) ?: return null
        // For example, visit 2 of 3 passes, but 4 of 3 is rejected.
        if (visitOrdinal > visitTotal) return null
        val isStart = StrictJson.strictBoolean(json.opt("is_start")) ?: return null
        val isFinish = StrictJson.strictBoolean(json.opt("is_finish")) ?: return null
        // A passage may be the start or the finish, but not both.
        if (isStart && isFinish) return null
        return PublicCoursePassage(
            visitId = visitId,
            sequence = sequence,
            checkpointId = checkpointId,
            label = label,
            cumulativeKm = cumulativeKm,
            segmentKm = segmentKm,
            elevationM = elevationM,
            visitOrdinal = visitOrdinal,
            visitTotal = visitTotal,
            isStart = isStart,
            isFinish = isFinish,
        )
    }

    private fun cutoff(value: Any?): PublicCourseCutoff? {
        val json = value as? JSONObject ?: return null
        if (!StrictJson.exactKeys(json, CutoffKeys)) return null
        val visitId = identifier(json.opt("visit_id"), maximumLength = 96) ?: return null
        val checkpointId = identifier(json.opt("checkpoint_id"), maximumLength = 64) ?: return null
        // A cutoff time is either JSON null or a string that fully matches CutoffTime.
        val cutOffAt = when (val value = json.opt("cut_off_at")) {
            JSONObject.NULL -> null
            is String -> value.takeIf(CutoffTime::matches) ?: return null
            else -> return null
        }
        // Day offset is 0 or 1.
        val dayOffset = integer(json.opt("cut_off_day_offset"), min = 0, max = 1) ?: return null
        val policy = when (val value = json.opt("cut_off_policy")) {
            JSONObject.NULL -> null
            is String -> value.takeIf { it == "NO_CUT_OFF" } ?: return null
            else -> return null
        }
        val isStart = StrictJson.strictBoolean(json.opt("is_start")) ?: return null
        // Without a cutoff time, the day offset must be 0.
        if (cutOffAt == null && dayOffset != 0) return null
        // The NO_CUT_OFF policy rules out a cutoff time. Both fields may still be null together.
        if (policy == "NO_CUT_OFF" && cutOffAt != null) return null
        return PublicCourseCutoff(
            visitId = visitId,
            checkpointId = checkpointId,
            cutOffAt = cutOffAt,
            cutOffDayOffset = dayOffset,
            cutOffPolicy = policy,
            isStart = isStart,
        )
    }

    /**
     * Allows letters, digits, '_' and '-'. Because isLetterOrDigit is Unicode-aware, non-ASCII
     * letters also pass.
     */
    private fun identifier(value: Any?, maximumLength: Int) =
        StrictJson.boundedString(value, 1..maximumLength)
            ?.takeIf { text -> text.all { it.isLetterOrDigit() || it == '_' || it == '-' } }

    private fun integer(value: Any?, min: Int, max: Int) =
        StrictJson.strictLong(value)?.takeIf { it in min.toLong()..max.toLong() }?.toInt()

    /**
     * Accepts any JSON Number, integers included, and rejects NaN, infinities and values outside
     * min..max.
     */
    private fun number(value: Any?, min: Double, max: Double): Double? =
        (value as? Number)?.toDouble()?.takeIf { it.isFinite() && it in min..max }

    /**
     * Any exception thrown by Instant.parse becomes false, not a crash.
     */
    private fun validTimestamp(value: String) =
        runCatching { Instant.parse(value) }.isSuccess

    // Wraps a list that may be explicitly null in JSON, so that a null wrapper can mean "invalid".
    private data class NullableRows<T>(val value: List<T>?)

    /**
     * Regex.matches needs the whole string to match, so "23:59" passes while "24:00" and "7:05"
     * fail.
     */
    private val CutoffTime = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")

    /**
     * Key sets that exactKeys compares against for each kind of object.
     */
    private val CourseKeys = setOf(
        "schema_version", "event_id", "course_id", "name", "distance_label",
        "checkpoint_count", "source_label", "source_updated_at", "technical_baseline",
    )
    private val BaselineKeys = setOf(
        "baseline_kind", "approval_status", "package_version", "measured_distance_km", "ascent_m",
        "track_point_count", "official_checkpoints", "official_cutoffs",
    )
    private val PassageKeys = setOf(
        "visit_id", "sequence", "checkpoint_id", "label", "cumulative_km",
        "segment_km", "elevation_m", "visit_ordinal", "visit_total", "is_start", "is_finish",
    )
    private val CutoffKeys = setOf(
        "visit_id", "checkpoint_id", "cut_off_at", "cut_off_day_offset", "cut_off_policy", "is_start",
    )
}
