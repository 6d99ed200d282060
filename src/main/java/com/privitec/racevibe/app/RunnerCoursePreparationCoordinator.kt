/*
 * Resolves a course asset for one event and course. Without a session token, only the cache is
 * read. Otherwise the descriptor is fetched and checked, the asset is requested against the cache
 * entry matching that descriptor, and a download is installed. Any RunnerCourseException falls
 * back to the cached copy, marked PREVIOUS_VERIFIED.
 */
package com.privitec.racevibe.app

internal class RunnerCoursePreparationCoordinator(
    private val service: RunnerCourseAssetService,
    private val cache: RunnerCourseAssetCache,
) {
    fun prepare(
        eventId: String,
        courseId: String,
        bearer: String?,
    ): RunnerCoursePreparedAsset {
        // Without a session token, keep previous verified offline material when
        // present, but never contact the network.
        if (!AccountIdentifier.isSessionToken(bearer.orEmpty())) {
            return cachedPrevious(eventId, courseId)
                ?: throw RunnerCourseException(RunnerCourseFailure.AUTHENTICATION_REQUIRED)
        }
        return try {
            val descriptor = service.descriptor(eventId, courseId, bearer!!)
            // The descriptor must echo both requested ids.
            if (descriptor.eventId != eventId || descriptor.courseId != courseId) {
                throw RunnerCourseException(RunnerCourseFailure.INVALID_DESCRIPTOR)
            }
            if (descriptor.publicationStatus != "PUBLISHED") {
                throw RunnerCourseException(RunnerCourseFailure.NOT_PUBLISHED)
            }
            val current = cache.matching(descriptor)
            when (val body = service.asset(descriptor, bearer, current?.second)) {
                // A NotModified reply is usable only when the cache held a matching entry;
                // otherwise it is rejected.
                RunnerCourseAssetBody.NotModified -> current?.first
                    ?: throw RunnerCourseException(RunnerCourseFailure.RESPONSE_REJECTED)
                is RunnerCourseAssetBody.Downloaded -> cache.install(body.bytes, descriptor)
            }
        } catch (error: RunnerCourseException) {
            // Other exception types propagate without this fallback.
            cachedPrevious(eventId, courseId) ?: throw error
        }
    }

    private fun cachedPrevious(eventId: String, courseId: String): RunnerCoursePreparedAsset? =
        cache.current(eventId, courseId)?.copy(provenance = RunnerCourseProvenance.PREVIOUS_VERIFIED)
}
