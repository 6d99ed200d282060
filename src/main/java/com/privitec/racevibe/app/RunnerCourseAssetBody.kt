package com.privitec.racevibe.app

/**
 * Result of fetching the GPX asset for a descriptor: either the [Downloaded] bytes or
 * [NotModified] when the asset is unchanged.
 */
internal sealed interface RunnerCourseAssetBody {
    /**
     * Data class equality compares the array by reference, not by contents.
     */
    data class Downloaded(val bytes: ByteArray) : RunnerCourseAssetBody
    data object NotModified : RunnerCourseAssetBody
}
