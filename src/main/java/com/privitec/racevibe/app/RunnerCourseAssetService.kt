package com.privitec.racevibe.app

/** Fetches a course's GPX descriptor and the GPX asset behind it. */
internal interface RunnerCourseAssetService {
    @Throws(RunnerCourseException::class)
    fun descriptor(eventId: String, courseId: String, bearer: String): RunnerCourseGpxDescriptor

    /**
     * The etag is nullable, and the result may be NotModified instead of downloaded bytes.
     */
    @Throws(RunnerCourseException::class)
    fun asset(
        descriptor: RunnerCourseGpxDescriptor,
        bearer: String,
        etag: String?,
    ): RunnerCourseAssetBody
}
