/*
 * Checks a JSON elevation profile against a course summary and builds a CourseElevationProfile
 * only when every check passes; any failed check returns null instead of throwing. decode parses
 * through StrictJson with a byte cap and requires the exact key set. It then matches the identity
 * fields against the course and its technical baseline. Finally it checks each point, and the
 * stated totals against the points themselves. assetName derives the asset file name for a course.
 */
package com.privitec.racevibe.app

import java.util.Locale
import org.json.JSONObject

object ElevationProfileDecoder {
  const val SchemaVersion = 1L
  /**
   * Byte cap passed to StrictJson.objectValue; 512 * 1024 is 524288 bytes.
   */
  const val MaximumBytes = 512 * 1024
  const val MinimumPoints = 320
  const val MaximumPoints = 480
  const val ProfileKind = "GPX_DISTANCE_ELEVATION"
  const val SamplingMethod = "DISTANCE_BUCKET_MIN_MAX"

  /**
   * Absolute slack used when comparing the distance with the baseline, the end points with 0 and
   * the measured distance, and the stated extremes with the points.
   */
  private const val Tolerance = 1e-6
  private val DocumentKeys = setOf(
    "schema_version",
    "event_id",
    "course_id",
    "package_version",
    "profile_kind",
    "sampling_method",
    "measured_distance_km",
    "min_elevation_m",
    "max_elevation_m",
    "point_count",
    "points"
  )
  private val PointKeys = setOf("distance_km", "elevation_m")

  /**
   * Takes the text after the last '-', in lowercase, so "X-AB12" gives
   * "elevation-profile-ab12.valid.json". An id with no '-', one ending in '-', or one whose suffix
   * has a character such as '_' gives null.
   */
  fun assetName(courseId: String): String? {
    val code = courseId.substringAfterLast('-', missingDelimiterValue = "").lowercase(Locale.ROOT)
    return if (code.isNotEmpty() && code.all { it.isLetterOrDigit() }) {
      "elevation-profile-$code.valid.json"
    } else {
      null
    }
  }

  fun decode(bytes: ByteArray, course: PublicCourseSummary): CourseElevationProfile? {
    // Without a technical baseline the package version and distance cannot be matched, so the
    // course has no profile.
    val baseline = course.technicalBaseline ?: return null
    val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
    if (!StrictJson.exactKeys(root, DocumentKeys)) return null
    val schemaVersion = StrictJson.strictLong(root.opt("schema_version")) ?: return null
    if (
      schemaVersion != SchemaVersion ||
      root.opt("event_id") != course.eventId ||
      root.opt("course_id") != course.courseId ||
      root.opt("package_version") != baseline.packageVersion ||
      root.opt("profile_kind") != ProfileKind ||
      root.opt("sampling_method") != SamplingMethod
    ) {
      return null
    }
    val measuredDistanceKm = finite(root.opt("measured_distance_km")) ?: return null
    if (kotlin.math.abs(measuredDistanceKm - baseline.measuredDistanceKm) > Tolerance) return null
    val minElevation = finite(root.opt("min_elevation_m")) ?: return null
    val maxElevation = finite(root.opt("max_elevation_m")) ?: return null
    if (minElevation > maxElevation) return null
    val pointCount = StrictJson.strictLong(root.opt("point_count"))
      ?.takeIf { it in MinimumPoints.toLong()..MaximumPoints.toLong() }
      ?.toInt() ?: return null
    val rawPoints = StrictJson.arrayAt(root, "points") ?: return null
    if (rawPoints.length() != pointCount) return null
    val points = mutableListOf<ElevationProfilePoint>()
    for (index in 0 until rawPoints.length()) {
      val point = rawPoints.opt(index) as? JSONObject ?: return null
      if (!StrictJson.exactKeys(point, PointKeys)) return null
      val distance = finite(point.opt("distance_km")) ?: return null
      if (distance < 0.0 || distance > measuredDistanceKm) return null
      val elevation = finite(point.opt("elevation_m")) ?: return null
      points += ElevationProfilePoint(distance, elevation)
    }
    // first() and last() cannot throw here, because pointCount is at least MinimumPoints and the
    // array length must equal it.
    val first = points.first()
    val last = points.last()
    if (kotlin.math.abs(first.distanceKm) > Tolerance || kotlin.math.abs(last.distanceKm - measuredDistanceKm) > Tolerance) {
      return null
    }
    // Distances must not decrease, though equal neighbours are allowed.
    if (points.zipWithNext().any { (before, after) -> before.distanceKm > after.distanceKm }) return null
    val observedMinimum = points.minOf { it.elevationM }
    val observedMaximum = points.maxOf { it.elevationM }
    // The stated minimum and maximum must agree with the points' own extremes within Tolerance.
    if (kotlin.math.abs(observedMinimum - minElevation) > Tolerance) return null
    if (kotlin.math.abs(observedMaximum - maxElevation) > Tolerance) return null

    return CourseElevationProfile(
      eventId = course.eventId,
      courseId = course.courseId,
      packageVersion = baseline.packageVersion,
      measuredDistanceKm = measuredDistanceKm,
      minElevationM = minElevation,
      maxElevationM = maxElevation,
      points = points
    )
  }

  /**
   * Accepts any Number as a Double but rejects NaN and both infinities: NaN fails the comparison
   * and infinity exceeds Double.MAX_VALUE.
   */
  private fun finite(value: Any?): Double? {
    val number = value as? Number ?: return null
    val decimal = number.toDouble()
    return decimal.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
  }
}
