/*
 * Turns a raw course descriptor into a RunnerCourseGpxDescriptor only when every field passes its
 * checks, and returns null at the first failed check instead of throwing. The caller passes the
 * event and course it expects and the hosts it accepts. The decoded identifiers must equal the
 * expected ones, and the asset URL path must be built from those identifiers and the package
 * version. The validators are public so stored records can apply the same format rules.
 */
package com.privitec.racevibe.app

import java.net.URI
import java.time.Instant
import java.util.Locale

object RunnerCourseDescriptorDecoder {
    const val MaximumDescriptorBytes = 16_384
    const val MaximumAssetBytes = 8 * 1024 * 1024

    private val Keys = setOf(
        "schema_version",
        "event_id",
        "course_id",
        "publication_status",
        "package_version",
        "asset_url",
        "media_type",
        "byte_size",
        "digest_algorithm",
        "content_digest",
        "track_point_count",
        "measured_distance_km",
        "source_updated_at",
    )

    fun decode(
        bytes: ByteArray,
        expectedEventId: String,
        expectedCourseId: String,
        allowedHosts: Set<String>,
    ): RunnerCourseGpxDescriptor? {
        // Checking the caller's own inputs first means malformed expected identifiers or an empty
        // host set can never produce a descriptor.
        if (
            !validIdentifier(expectedEventId) ||
            !validIdentifier(expectedCourseId) ||
            allowedHosts.isEmpty()
        ) return null

        val root = StrictJson.objectValue(bytes, MaximumDescriptorBytes) ?: return null
        // Keys is passed to StrictJson.exactKeys as the only accepted field set, and a false
        // result rejects the whole payload.
        if (!StrictJson.exactKeys(root, Keys)) return null
        if (StrictJson.strictLong(root.opt("schema_version")) != 1L) return null

        val eventId = (root.opt("event_id") as? String)?.takeIf(::validIdentifier) ?: return null
        val courseId = (root.opt("course_id") as? String)?.takeIf(::validIdentifier) ?: return null
        if (eventId != expectedEventId || courseId != expectedCourseId) return null

        val status = (root.opt("publication_status") as? String)?.takeIf {
            it == "PENDING_APPROVAL" || it == "PUBLISHED"
        } ?: return null
        val version = (root.opt("package_version") as? String)?.takeIf(::validVersion) ?: return null
        // runCatching is inline, so the inner return leaves decode when asset_url is missing or
        // not a string; a URI syntax error becomes null through getOrNull instead.
        val assetUri = runCatching { URI(root.opt("asset_url") as? String ?: return null) }.getOrNull()
            ?: return null
        // Only the URI host is lower-cased before the lookup, so allowedHosts entries must already
        // be lower-case to match.
        if (
            assetUri.scheme?.lowercase(Locale.ROOT) != "https" ||
            assetUri.host?.lowercase(Locale.ROOT)?.let(allowedHosts::contains) != true ||
            assetUri.userInfo != null ||
            assetUri.fragment != null
        ) return null

        // The range caps byte_size at 8,388,608 bytes (8 MiB) before toInt, so the conversion
        // cannot overflow.
        val byteSize = StrictJson.strictLong(root.opt("byte_size"))
            ?.takeIf { it in 1L..MaximumAssetBytes.toLong() }
            ?.toInt() ?: return null
        if (root.opt("media_type") != "application/gpx+xml") return null
        if (root.opt("digest_algorithm") != "SHA-256") return null
        val digest = (root.opt("content_digest") as? String)?.takeIf(::validDigest) ?: return null
        val trackPoints = StrictJson.strictLong(root.opt("track_point_count"))
            ?.takeIf { it in 1L..1_000_000L }
            ?.toInt() ?: return null
        // Any JSON number is accepted, integers included, within the range above 0 and up to 200
        // km; NaN and infinities fail isFinite.
        val distance = (root.opt("measured_distance_km") as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it > 0.0 && it <= 200.0 } ?: return null
        val updatedAt = (root.opt("source_updated_at") as? String)?.takeIf(::validTimestamp) ?: return null
        // For event e1, course c2 and version 3.0 the path must be
        // /v1/public/events/e1/courses/c2/gpx/3.0/track.gpx; validated identifiers cannot contain
        // a slash.
        val expectedPath =
            "/v1/public/events/$eventId/courses/$courseId/gpx/$version/track.gpx"
        if (assetUri.path != expectedPath) return null

        return RunnerCourseGpxDescriptor(
            eventId = eventId,
            courseId = courseId,
            publicationStatus = status,
            packageVersion = version,
            assetUri = assetUri,
            byteSize = byteSize,
            contentDigest = digest,
            trackPointCount = trackPoints,
            measuredDistanceKm = distance,
            sourceUpdatedAt = updatedAt,
        )
    }

    /**
     * isLetterOrDigit admits Unicode letters and digits, not only ASCII.
     */
    fun validIdentifier(value: String): Boolean =
        value.length in 1..96 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }

    fun validVersion(value: String): Boolean =
        value.length in 1..64 &&
            value.all { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }

    /**
     * Accepts 64 lower-case hexadecimal characters, the hex length of a SHA-256 digest; upper-case
     * letters fail.
     */
    fun validDigest(value: String): Boolean =
        value.length == 64 && value.all { it.isDigit() || it in 'a'..'f' }

    /**
     * The length cap bounds the input before Instant.parse, which accepts only ISO-8601 instant
     * text.
     */
    private fun validTimestamp(value: String): Boolean =
        value.length <= 64 && runCatching { Instant.parse(value) }.isSuccess
}
