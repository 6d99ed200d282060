package com.privitec.racevibe.app

import android.content.res.AssetManager
import java.io.IOException

/**
 * Reads bundled course package files from the app's assets. A missing or oversized file gives
 * null, which makes the bundled course unavailable.
 */
internal class AssetBundledCoursePackageSource(
    private val assets: AssetManager,
) : BundledCoursePackageSource {
    override fun read(path: String, limit: Int): ByteArray? =
        try {
            // One byte past the limit shows an oversized file.
            assets.open(path).use { it.readBoundedBytes(limit + 1) }.takeIf { it.size <= limit }
        } catch (_: IOException) {
            null
        }
}
