/*
 * Declares a reader that returns a bundled package's bytes for a path and byte limit, or null.
 */
package com.privitec.racevibe.app

interface BundledCoursePackageSource {
    fun read(path: String, limit: Int): ByteArray?
}
