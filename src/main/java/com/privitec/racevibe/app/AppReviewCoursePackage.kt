/*
 * Builds one public course summary for the invite-only, unlisted review event from a bundled
 * package, but only after the package's GPX, manifest and checksum list agree with each other and
 * with a pinned digest. synthesis wraps course as a per-event callback. course calls verified,
 * which reads the three files, parses the manifest with strict key checks, finds the matching
 * checksum line, then hashes and scans the GPX. Any failed check yields null, so no course appears
 * rather than a partial one. Nothing is cached, so each call re-reads and re-hashes the files.
 */
package com.privitec.racevibe.app

import java.security.MessageDigest
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

internal object AppReviewCoursePackage {
    fun synthesis(source: BundledCoursePackageSource): BundledCourseSynthesis =
        BundledCourseSynthesis { event -> course(event, source) }

    /**
     * Only an event with id APP-REVIEW that is invite-only, unlisted and declares exactly one
     * course gets a summary; every other event returns null before any file is read.
     */
    fun course(event: AccessibleEvent, source: BundledCoursePackageSource): PublicCourseSummary? {
        if (event.summary.eventId != "APP-REVIEW" ||
            event.entryAccessMode != EventEntryAccessMode.INVITE_ONLY ||
            event.isListed ||
            event.summary.courseCount != 1
        ) return null
        val verified = verified(source) ?: return null
        val passages = passages(verified.measuredDistanceKm)
        // Locale.US keeps a dot as the decimal separator on any device, so a measured 10.04 km
        // becomes "10.0 km".
        return PublicCourseSummary(
            eventId = "APP-REVIEW",
            courseId = "APP-REVIEW-10K",
            name = "Review 10K",
            distanceLabel = String.format(Locale.US, "%.1f km", verified.measuredDistanceKm),
            checkpointCount = passages.size,
            sourceLabel = verified.sourceLabel,
            sourceUpdatedAt = verified.sourceUpdatedAt,
            technicalBaseline = PublicTechnicalBaseline(
                "review-v1",
                verified.measuredDistanceKm,
                0.0,
                verified.trackPointCount,
                passages,
                passages.map {
                    // Each passage gets one cutoff with no time and "NO_CUT_OFF", keeping its
                    // start flag, so the cutoff list runs parallel to the passage list.
                    PublicCourseCutoff(
                        it.visitId,
                        it.checkpointId,
                        null,
                        0,
                        "NO_CUT_OFF",
                        it.isStart,
                    )
                },
            ),
        )
    }

    /**
     * Fixed two-point layout: the start sits at 0.0 km and the finish at the full measured
     * distance; the start passage's first trailing flag is what course reads as isStart.
     */
    private fun passages(distanceKm: Double): List<PublicCoursePassage> =
        listOf(
            PublicCoursePassage("review-start", 0, "START", "출발", 0.0, null, 0, 1, 1, true, false),
            PublicCoursePassage(
                "review-finish",
                1,
                "FINISH",
                "도착",
                distanceKm,
                distanceKm,
                0,
                1,
                1,
                false,
                true,
            ),
        )

    internal fun verified(source: BundledCoursePackageSource): VerifiedReviewPackage? {
        // A null from any read stops verification; the limits are 8 MiB for the GPX and 16 KiB for
        // each text file.
        val gpx = source.read("review-v1/APP_REVIEW_10K.synthetic.gpx", 8 * 1024 * 1024) ?: return null
        val manifestBytes = source.read("review-v1/manifest.json", 16 * 1024) ?: return null
        val sumsBytes = source.read("review-v1/SHA256SUMS", 16 * 1024) ?: return null
        val manifest = manifest(manifestBytes) ?: return null
        // The checksum is looked up under the manifest's own source path. It must equal the
        // manifest digest, and that digest must also equal the pinned constant, so editing the
        // manifest and sums together is not enough.
        val checksum = checksumFor(sumsBytes, manifest.sourcePath) ?: return null
        if (checksum != manifest.sha256 ||
            manifest.sha256 != "6fe2a5d8620e05477fdda136135591c328314a59be3ce54cd96378b07061368d"
        ) return null
        // Decoding to UTF-8 and re-encoding must give back the same bytes. Malformed sequences
        // turn into replacement characters and fail this, and an empty file is rejected too.
        val gpxText = gpx.takeIf { it.isNotEmpty() && it.size <= 8 * 1024 * 1024 }
            ?.toString(Charsets.UTF_8)
            ?.takeIf { it.toByteArray(Charsets.UTF_8).contentEquals(gpx) }
            ?: return null
        // Requires an XML prolog, a gpx element and the marker phrase, and refuses DOCTYPE or
        // ENTITY declarations in any case. The raw bytes must then hash to the manifest digest and
        // hold the declared number of track points.
        if (!gpxText.startsWith("<?xml") ||
            !gpxText.contains("<gpx") ||
            !gpxText.contains("Non-personal, non-operational synthetic geometry") ||
            gpxText.contains("<!DOCTYPE", ignoreCase = true) ||
            gpxText.contains("<!ENTITY", ignoreCase = true) ||
            digest(gpx) != manifest.sha256 ||
            trackPointCount(gpxText) != manifest.trackPointCount
        ) return null
        return VerifiedReviewPackage(
            measuredDistanceKm = manifest.measuredDistanceKm,
            trackPointCount = manifest.trackPointCount,
            sourceUpdatedAt = "${manifest.generatedAt}T00:00:00Z",
            sourceLabel = "앱에 동봉된 심사용 합성 코스",
        )
    }

    private fun manifest(bytes: ByteArray): ReviewManifest? {
        // exactKeys makes any missing or extra top-level key reject the whole manifest.
        val root = StrictJson.objectValue(bytes, 16 * 1024) ?: return null
        if (!StrictJson.exactKeys(root, ManifestKeys) ||
            root.opt("schema_version") != "course-package-manifest.review-v1" ||
            root.opt("status") != "PUBLISHED" ||
            root.opt("event_id") != "APP-REVIEW" ||
            root.opt("package_version") != "review-v1"
        ) return null
        // Must be exactly ten characters and parse as an ISO date. verified() appends midnight UTC.
        val generatedAt = StrictJson.boundedString(root.opt("generated_at"), 10..10)
            ?.takeIf(::validCalendarDate) ?: return null
        // Both rights flags must be the JSON boolean false; origin and use_scope must be non-empty
        // strings within their length limits.
        val rights = StrictJson.objectAt(root, "rights") ?: return null
        if (!StrictJson.exactKeys(rights, RightsKeys) ||
            rights.opt("personal_location_data") != false ||
            rights.opt("official_race_course") != false ||
            StrictJson.boundedString(rights.opt("origin"), 1..64) == null ||
            StrictJson.boundedString(rights.opt("use_scope"), 1..120) == null
        ) return null
        val courses = StrictJson.arrayAt(root, "courses") ?: return null
        if (courses.length() != 1) return null
        val course = courses.opt(0) as? JSONObject ?: return null
        if (!StrictJson.exactKeys(course, CourseKeys) ||
            course.opt("course_id") != "APP-REVIEW-10K" ||
            course.opt("filename") != "APP_REVIEW_10K.synthetic.gpx"
        ) return null
        // Only this exact path is accepted, and it is the key that checksumFor searches for in
        // SHA256SUMS.
        val sourcePath = StrictJson.boundedString(course.opt("source_path"), 1..256)
            ?.takeIf { it == "services/participation-api/assets/app-review/review-v1/APP_REVIEW_10K.synthetic.gpx" }
            ?: return null
        val sha256 = StrictJson.boundedString(course.opt("sha256"), 64..64)
            ?.takeIf(RunnerCourseDescriptorDecoder::validDigest)
            ?: return null
        // Accepts only a finite distance in (0, 200], so 0, a negative value or NaN yields null.
        val distance = (course.opt("measured_distance_km") as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it > 0 && it <= 200 }
            ?: return null
        // The range is checked on the Long before toInt, so the narrowing cannot overflow.
        val points = StrictJson.strictLong(course.opt("track_point_count"))
            ?.takeIf { it in 2L..1_000_000L }
            ?.toInt()
            ?: return null
        return ReviewManifest(
            generatedAt = generatedAt,
            sourcePath = sourcePath,
            sha256 = sha256,
            measuredDistanceKm = distance,
            trackPointCount = points,
        )
    }

    /**
     * Each line is split at its first double space into digest and path. The first line whose path
     * matches exactly wins, lines without a double space are skipped, and the text must be valid
     * UTF-8.
     */
    private fun checksumFor(bytes: ByteArray, sourcePath: String): String? {
        val text = bytes.takeIf { it.toString(Charsets.UTF_8).toByteArray(Charsets.UTF_8).contentEquals(it) }
            ?.toString(Charsets.UTF_8)
            ?: return null
        return text.lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf("  ")
                if (separator < 0) null else line.substring(0, separator) to line.substring(separator + 2)
            }
            .firstOrNull { it.second == sourcePath }
            ?.first
            ?.takeIf(RunnerCourseDescriptorDecoder::validDigest)
    }

    /**
     * Parsing rejects impossible dates, such as a thirtieth of February, as well as bad formats.
     */
    private fun validCalendarDate(value: String): Boolean =
        runCatching { LocalDate.parse(value) }.isSuccess

    /**
     * Produces lowercase hex, two characters per byte, 64 in all. The comparison with the manifest
     * digest is exact, so a digest that differs only in letter case fails.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Counts case-insensitive "<trkpt" tags followed by '>' or whitespace, stepping six characters
     * past each hit. "<trkpt lat=…>" counts, while "<trkpts>" and "<trkpt/>" do not.
     */
    private fun trackPointCount(text: String): Int {
        var count = 0
        var offset = 0
        while (true) {
            offset = text.indexOf(
                "<trkpt",
                startIndex = offset,
                ignoreCase = true,
            )
            if (offset < 0) return count
            val next = text.getOrNull(offset + 6)
            if (next == '>' || next?.isWhitespace() == true) count += 1
            offset += 6
        }
    }

    private data class ReviewManifest(
        val generatedAt: String,
        val sourcePath: String,
        val sha256: String,
        val measuredDistanceKm: Double,
        val trackPointCount: Int,
    )

    data class VerifiedReviewPackage(
        val measuredDistanceKm: Double,
        val trackPointCount: Int,
        val sourceUpdatedAt: String,
        val sourceLabel: String,
    )

    /**
     * Used with exactKeys, so these sets define the complete allowed shape of each manifest
     * object.
     */
    private val ManifestKeys = setOf(
        "schema_version",
        "status",
        "event_id",
        "package_version",
        "generated_at",
        "rights",
        "courses",
    )
    private val RightsKeys = setOf("origin", "personal_location_data", "official_race_course", "use_scope")
    private val CourseKeys = setOf(
        "course_id",
        "filename",
        "source_path",
        "sha256",
        "measured_distance_km",
        "track_point_count",
    )
}
