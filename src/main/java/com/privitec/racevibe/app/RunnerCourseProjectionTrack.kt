/*
 * Turns GPX track data into an ordered list of points, each carrying its running distance in
 * kilometers. parse first rejects bytes that are not valid round-trip UTF-8, text with DOCTYPE or
 * ENTITY declarations, and text with no closing gpx tag. It then scans trkseg and trkpt tags by
 * hand, groups latitude and longitude pairs by segment, and passes them to of. of checks
 * coordinate ranges, caps the point count, and adds haversine distances. load returns null if the
 * file cannot be read.
 */
package com.privitec.racevibe.app

import java.io.File
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class RunnerCourseProjectionTrack private constructor(
    val points: List<Point>
) {
    /**
     * cumulativeKm counts distance only between consecutive points of the same segment.
     * startsSegment is true for the first point of each non-empty segment.
     */
    data class Point(
        val latitude: Double,
        val longitude: Double,
        val cumulativeKm: Double,
        val startsSegment: Boolean
    )

    val pointCount: Int get() = points.size
    /**
     * of never builds a track with fewer than two points, so the 0.0 fallback only covers an empty
     * list.
     */
    val lengthKm: Double get() = points.lastOrNull()?.cumulativeKm ?: 0.0

    companion object {
        const val MaximumPointCount = 250_000
        const val EarthRadiusMeters = 6_371_008.8

        fun load(file: File): RunnerCourseProjectionTrack? =
            runCatching { file.readBytes() }
                .getOrNull()
                ?.let(::parse)

        fun parse(bytes: ByteArray): RunnerCourseProjectionTrack? {
            val text = bytes.toString(Charsets.UTF_8)
            // Malformed UTF-8 decodes to replacement characters, so re-encoding no longer matches
            // the input and the data is rejected.
            if (!text.toByteArray(Charsets.UTF_8).contentEquals(bytes)) return null
            if (
                text.contains("<!DOCTYPE", ignoreCase = true) ||
                text.contains("<!ENTITY", ignoreCase = true) ||
                !text.contains("</gpx>", ignoreCase = true)
            ) return null

            val segments = mutableListOf<MutableList<Pair<Double, Double>>>()
            var searchIndex = 0
            var pointCount = 0
            while (true) {
                val nextSegment = nextTag(text, "<trkseg", searchIndex)
                val nextPoint = nextTag(text, "<trkpt", searchIndex)
                if (nextSegment < 0 && nextPoint < 0) break
                if (nextPoint >= 0 && (nextSegment < 0 || nextSegment >= nextPoint)) {
                    // The attribute text ends at the first '>' after the tag name, even if that
                    // '>' sits inside a quoted value.
                    val end = text.indexOf('>', nextPoint)
                    if (end < 0) return null
                    val attributes = text.substring(nextPoint + "<trkpt".length, end)
                    val latitude = attribute(attributes, "lat") ?: return null
                    val longitude = attribute(attributes, "lon") ?: return null
                    pointCount += 1
                    // The limit is checked here as well as in of, so parsing stops before an
                    // oversized list is built.
                    if (pointCount > MaximumPointCount) return null
                    if (segments.isEmpty()) segments.add(mutableListOf())
                    segments[segments.lastIndex] += latitude to longitude
                    searchIndex = end + 1
                } else {
                    // A trkseg with no points adds an empty list, which of passes over without
                    // adding anything.
                    segments.add(mutableListOf())
                    searchIndex = nextSegment + "<trkseg".length
                }
            }
            return of(segments)
        }

        /** Returns null when a coordinate is out of range, there are too many points, or fewer than two remain. */
        fun of(segments: List<List<Pair<Double, Double>>>): RunnerCourseProjectionTrack? {
            val points = mutableListOf<Point>()
            var distanceKm = 0.0
            segments.forEach { segment ->
                var previous: Pair<Double, Double>? = null
                segment.forEach { current ->
                    val (latitude, longitude) = current
                    if (
                        !latitude.isFinite() ||
                        !longitude.isFinite() ||
                        abs(latitude) > 90.0 ||
                        abs(longitude) > 180.0
                    ) return null
                    // Distance across a segment break is not counted. With segments A-B and C-D, C
                    // gets the same cumulativeKm as B.
                    previous?.let { distanceKm += haversineMeters(it, current) / 1000.0 }
                    // This repeats the limit because of can also be called directly with segments.
                    if (points.size >= MaximumPointCount) return null
                    points += Point(latitude, longitude, distanceKm, previous == null)
                    previous = current
                }
            }
            if (points.size < 2) return null
            return RunnerCourseProjectionTrack(points)
        }

        fun haversineMeters(
            from: Pair<Double, Double>,
            to: Pair<Double, Double>
        ): Double {
            val dLatitude = (to.first - from.first) * PI / 180.0
            val dLongitude = (to.second - from.second) * PI / 180.0
            val startLatitude = from.first * PI / 180.0
            val endLatitude = to.first * PI / 180.0
            // h is the haversine of the central angle. For points one degree apart on a meridian,
            // h ≈ 7.615e-5, the angle is about 0.017453 rad, and the result is about 111,195 m.
            val haversine =
                sin(dLatitude / 2).let { it * it } +
                    cos(startLatitude) *
                    cos(endLatitude) *
                    sin(dLongitude / 2) *
                    sin(dLongitude / 2)
            return 2 * EarthRadiusMeters * atan2(sqrt(haversine), sqrt(1 - haversine))
        }

        /**
         * A match counts only when '>' or whitespace follows the name, so "<trksegment" is skipped
         * and the search moves past it.
         */
        private fun nextTag(text: String, name: String, from: Int): Int {
            var index = from
            while (true) {
                index = text.indexOf(name, startIndex = index, ignoreCase = true)
                if (index < 0) return -1
                val suffix = text.getOrNull(index + name.length)
                if (suffix == '>' || suffix?.isWhitespace() == true) return index
                index += name.length
            }
        }

        private fun attribute(tag: String, name: String): Double? {
            var index = 0
            while (true) {
                val hit = tag.indexOf(name, startIndex = index, ignoreCase = true)
                if (hit < 0) return null
                // Requiring whitespace before the name stops "lat" from matching inside a longer
                // attribute name that ends in lat. Checking for '=' after the name rejects
                // "latitude=".
                val beforeIsBoundary = hit == 0 || tag[hit - 1].isWhitespace()
                var cursor = hit + name.length
                if (!beforeIsBoundary) {
                    index = cursor
                    continue
                }
                while (cursor < tag.length && tag[cursor].isWhitespace()) cursor += 1
                if (cursor >= tag.length || tag[cursor] != '=') {
                    index = hit + name.length
                    continue
                }
                cursor += 1
                while (cursor < tag.length && tag[cursor].isWhitespace()) cursor += 1
                // A missing value or missing closing quote makes the whole lookup fail instead of
                // searching on.
                if (cursor >= tag.length) return null
                val delimiter = tag[cursor]
                if (delimiter != '"' && delimiter != '\'') {
                    index = hit + name.length
                    continue
                }
                val closing = tag.indexOf(delimiter, startIndex = cursor + 1)
                if (closing < 0) return null
                val value = tag.substring(cursor + 1, closing).trim()
                // Infinity and NaN parse here; of() rejects them.
                return value.toDoubleOrNull()
            }
        }
    }
}
