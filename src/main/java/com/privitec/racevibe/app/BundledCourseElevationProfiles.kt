/*
 * Loads course elevation profiles from bundled assets and memoizes each result, including null,
 * per event, course and package version. profile returns null right away without a technical
 * baseline; otherwise it checks the memo under the lock, and on a miss calls read, which opens the
 * asset, rejects oversized or unreadable data and decodes the bytes.
 */
package com.privitec.racevibe.app

import android.content.res.AssetManager
import java.io.IOException

class BundledCourseElevationProfiles(
    private val assets: AssetManager,
) : CourseElevationProfileSource {
    private val lock = Any()
    /**
     * Insertion-ordered, so the first key is the oldest entry; null values record lookups that
     * failed.
     */
    private val memo = LinkedHashMap<String, CourseElevationProfile?>()

    override fun profile(course: PublicCourseSummary): CourseElevationProfile? {
        val baseline = course.technicalBaseline ?: return null
        val key = "${course.eventId}/${course.courseId}/${baseline.packageVersion}"
        synchronized(lock) {
            // containsKey, not a null check, so a memoized failure is returned without rereading
            // the asset.
            if (memo.containsKey(key)) return memo[key]
            val loaded = read(course)
            // With 8 entries held, a ninth distinct key first evicts the oldest inserted one.
            if (memo.size >= MaximumMemoEntries) memo.keys.firstOrNull()?.let { memo.remove(it) }
            memo[key] = loaded
            return loaded
        }
    }

    private fun read(course: PublicCourseSummary): CourseElevationProfile? {
        val assetPath = ElevationProfileDecoder.assetName(course.courseId) ?: return null
        val bytes = try {
            assets.open(assetPath).use { stream ->
                // Reads one byte past the limit so oversized assets can be detected and rejected.
                val data = stream.readBoundedBytes(ElevationProfileDecoder.MaximumBytes + 1)
                if (data.size > ElevationProfileDecoder.MaximumBytes) return null
                data
            }
        } catch (e: IOException) {
            return null
        }
        return ElevationProfileDecoder.decode(bytes, course)
    }

    private companion object {
        const val MaximumMemoEntries = 8
    }
}
