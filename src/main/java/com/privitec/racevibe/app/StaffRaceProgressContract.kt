/*
 * Validates a raw staff race progress response and builds a StaffRaceProgressSnapshot from it, or
 * returns null if any check fails. decode checks the header fields against the caller's expected
 * event and course filter. It then reads courses through course() and runners through runner(),
 * which calls validLocation(). Course ids gathered first limit which course each runner may name.
 * aggregatesMatch must then confirm every course total against the runner rows.
 */
package com.privitec.racevibe.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Strict decoder for the staff race progress response.
 *
 * Every known field has an explicit wire name, an allowlisted type, and a locked occurrence.
 * Unknown keys, out-of-range values, duplicate ids and course aggregates that disagree with the
 * runner rows all make the response decode to null.
 */
internal object StaffRaceProgressContract {
    const val MaximumBytes = 2_097_152
    const val MaximumCourses = 100
    const val MaximumRunners = 5_000
    const val MaximumCount = 5_000
    /**
     * The response must echo this exact threshold in location_stale_after_ms; any other value, or
     * a missing one, rejects the whole response.
     */
    const val LocationStaleAfterMs = 120_000L

    private val RootKeys = setOf(
        "schema_version", "event_id", "course_filter", "source_status", "projection_revision",
        "generated_at_ms", "location_stale_after_ms", "courses", "runners",
    )
    private val CourseKeys = setOf(
        "course_id", "active_count", "finished_count", "location_current_count",
        "location_stale_count", "location_not_received_count",
    )
    private val RunnerKeys = setOf(
        "participant_ref", "course_id", "race_status", "location_status", "latest_location",
    )
    private val LocationKeys = setOf(
        "sequence_number", "fix_at_ms", "received_at_ms", "latitude", "longitude",
        "horizontal_accuracy_m", "observation_quality",
    )

    fun decode(
        bytes: ByteArray,
        expectedEventId: String,
        expectedCourseId: String?,
    ): StaffRaceProgressSnapshot? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, RootKeys) ||
            StrictJson.strictLong(root.opt("schema_version")) != 1L
        ) {
            return null
        }
        val eventId = StrictJson.boundedString(root.opt("event_id"), 3..40)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            ?: return null
        // A response for a different event is rejected even when otherwise well formed.
        if (eventId != expectedEventId) return null
        val sourceStatus = StaffRaceProgressSourceStatus.fromWire(root.opt("source_status"))
            ?: return null
        val revision = StrictJson.boundedString(root.opt("projection_revision"), 12..76)
            ?.takeIf(::validRevision)
            ?: return null
        val generatedAtMs = StrictJson.strictLong(root.opt("generated_at_ms"))?.takeIf { it > 0 }
            ?: return null
        if (StrictJson.strictLong(root.opt("location_stale_after_ms")) !=
            LocationStaleAfterMs
        ) {
            return null
        }

        val courseFilterValue = root.opt("course_filter")
        // An absent key and an explicit JSON null both mean no course filter; any other value must
        // be a valid slug.
        val courseFilter = if (courseFilterValue == null || courseFilterValue == JSONObject.NULL) {
            null
        } else {
            StrictJson.boundedString(courseFilterValue, 3..40)
                ?.takeIf(RunnerIdentityDecoder::validSlug)
                ?: return null
        }
        // The echoed filter must equal the requested one exactly, so an unfiltered request (null)
        // rejects a filtered reply and vice versa.
        if (courseFilter != expectedCourseId) return null

        val courseValues = StrictJson.arrayAt(root, "courses") ?: return null
        if (courseValues.length() !in 1..MaximumCourses) return null
        // Filled before any runner is read, so each runner's course id can be checked against it.
        val courseIds = linkedSetOf<String>()
        val courses = ArrayList<StaffCourseProgress>(courseValues.length())
        for (index in 0 until courseValues.length()) {
            val value = courseValues.opt(index) as? JSONObject ?: return null
            val course = course(value) ?: return null
            if (!courseIds.add(course.courseId)) return null
            // With a filter, every course must be the filtered one, and the duplicate check above
            // leaves at most one course.
            if (courseFilter != null && course.courseId != courseFilter) return null
            courses.add(course)
        }

        val runnerValues = StrictJson.arrayAt(root, "runners") ?: return null
        if (runnerValues.length() > MaximumRunners) return null
        // Participant refs are kept only for duplicate detection; the returned rows do not carry
        // them.
        val participantRefs = HashSet<String>(runnerValues.length())
        val runners = ArrayList<StaffRunnerProgressRow>(runnerValues.length())
        for (index in 0 until runnerValues.length()) {
            val value = runnerValues.opt(index) as? JSONObject ?: return null
            val row = runner(value) ?: return null
            if (row.second.courseId !in courseIds) return null
            if (!participantRefs.add(row.first)) return null
            runners.add(row.second)
        }
        if (!aggregatesMatch(courses, runners)) return null
        return StaffRaceProgressSnapshot(
            eventId, courseFilter, sourceStatus, revision, generatedAtMs, courses, runners,
        )
    }

    private fun course(value: JSONObject): StaffCourseProgress? {
        if (!StrictJson.exactKeys(value, CourseKeys)) return null
        val courseId = StrictJson.boundedString(value.opt("course_id"), 3..40)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            ?: return null
        return StaffCourseProgress(
            courseId = courseId,
            activeCount = count(value.opt("active_count")) ?: return null,
            finishedCount = count(value.opt("finished_count")) ?: return null,
            locationCurrentCount = count(value.opt("location_current_count")) ?: return null,
            locationStaleCount = count(value.opt("location_stale_count")) ?: return null,
            locationNotReceivedCount = count(value.opt("location_not_received_count")) ?: return null,
        )
    }

    /**
     * Returns the participant ref beside the row so decode can detect duplicate refs without
     * storing the ref in the row; null on any invalid field.
     */
    private fun runner(value: JSONObject): Pair<String, StaffRunnerProgressRow>? {
        if (!StrictJson.exactKeys(value, RunnerKeys)) return null
        val participantRef = StrictJson.boundedString(value.opt("participant_ref"), 20..96)
            ?.takeIf(::validParticipantRef)
            ?: return null
        val courseId = StrictJson.boundedString(value.opt("course_id"), 3..40)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            ?: return null
        val raceStatus = StaffRaceStatus.fromWire(value.opt("race_status")) ?: return null
        val locationStatus = StaffLocationStatus.fromWire(value.opt("location_status"))
            ?: return null
        val locationValue = value.opt("latest_location")
        val hasLocation = locationValue != null && locationValue != JSONObject.NULL
        // Location presence must agree with location_status: no location requires NOT_RECEIVED,
        // and a present location forbids it.
        if (!hasLocation && locationStatus != StaffLocationStatus.NOT_RECEIVED) return null
        if (hasLocation) {
            val locationObject = locationValue as? JSONObject ?: return null
            // The location object is only validated, never kept; a valid one still yields a row
            // with just course and statuses.
            if (locationStatus == StaffLocationStatus.NOT_RECEIVED || !validLocation(locationObject)) {
                return null
            }
        }
        return participantRef to StaffRunnerProgressRow(courseId, raceStatus, locationStatus)
    }

    private fun validLocation(value: JSONObject): Boolean {
        if (!StrictJson.exactKeys(value, LocationKeys)) return false
        val sequence = StrictJson.strictLong(value.opt("sequence_number")) ?: return false
        // sequence_number may be zero, but both timestamps must be positive, and a missing
        // timestamp exits through the inner return false; no ordering between fix_at_ms and
        // received_at_ms is checked.
        if (sequence < 0 ||
            (StrictJson.strictLong(value.opt("fix_at_ms")) ?: return false).let {
                it <= 0 ||
                    (StrictJson.strictLong(value.opt("received_at_ms")) ?: return false) <= 0
            }
        ) return false
        val latitude = finiteDouble(value.opt("latitude")) ?: return false
        if (latitude !in -90.0..90.0) return false
        val longitude = finiteDouble(value.opt("longitude")) ?: return false
        if (longitude !in -180.0..180.0) return false
        val accuracy = finiteDouble(value.opt("horizontal_accuracy_m")) ?: return false
        // Inclusive on both ends, so 0.0 and 5000.0 pass while 5000.1 rejects.
        if (accuracy !in 0.0..5_000.0) return false
        return StaffObservationQuality.fromWire(value.opt("observation_quality")) != null
    }

    /**
     * Counts must be whole numbers from 0 to 5000; for example 5001 gives null, which makes
     * course() and then decode return null.
     */
    private fun count(value: Any?): Int? =
        StrictJson.strictLong(value)?.takeIf { it in 0..MaximumCount.toLong() }?.toInt()

    private fun finiteDouble(value: Any?): Double? {
        // Any JSON number is accepted, so an integer such as 45 becomes 45.0; non-finite values
        // are then refused.
        val candidate = (value as? Number)?.toDouble() ?: return null
        return candidate.takeIf(Double::isFinite)
    }

    /**
     * The prefix is 12 characters and the digest exactly 64 lowercase hex characters, so only
     * 76-character strings pass even though decode lets 12..76 through boundedString.
     */
    private fun validRevision(value: String): Boolean =
        value.startsWith("rvstaffprog_") &&
            value.substring("rvstaffprog_".length).let { digest ->
                digest.length == 64 && digest.all { it in '0'..'9' || it in 'a'..'f' }
            }

    /**
     * The 6-character prefix plus a 14 to 90 character body gives 20 to 96 in total, matching the
     * length bounds used in runner().
     */
    private fun validParticipantRef(value: String): Boolean =
        value.startsWith("rvpub_") &&
            value.substring("rvpub_".length).let { digest ->
                digest.length in 14..90 && digest.all {
                    it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-'
                }
            }

    /**
     * Each course is compared with a fresh filter over all runners. Example: rows ACTIVE/CURRENT,
     * ACTIVE/STALE and FINISHED/NOT_RECEIVED on one course need activeCount 2, finishedCount 1 and
     * a count of 1 for each location status. Runners on courses not in the list are ignored here.
     */
    fun aggregatesMatch(
        courses: List<StaffCourseProgress>,
        runners: List<StaffRunnerProgressRow>,
    ): Boolean = courses.all { course ->
        val rows = runners.filter { it.courseId == course.courseId }
        course.activeCount == rows.count { it.raceStatus == StaffRaceStatus.ACTIVE } &&
            course.finishedCount == rows.count { it.raceStatus == StaffRaceStatus.FINISHED } &&
            course.locationCurrentCount == rows.count {
                it.locationStatus == StaffLocationStatus.CURRENT
            } &&
            course.locationStaleCount == rows.count {
                it.locationStatus == StaffLocationStatus.STALE
            } &&
            course.locationNotReceivedCount == rows.count {
                it.locationStatus == StaffLocationStatus.NOT_RECEIVED
            }
    }
}
