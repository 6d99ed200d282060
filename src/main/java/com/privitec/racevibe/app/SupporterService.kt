/*
 * Declares the supporter backend calls: follow changes, runner search, snapshots of given runners
 * and cheer operations. Each call is scoped by event id and token and reports failure as
 * SupporterException. createCheer and cheerStatus default to throwing SERVICE_UNAVAILABLE, so an
 * implementation that leaves them out reports cheers as unavailable.
 */
package com.privitec.racevibe.app

import org.json.JSONException

interface SupporterService {
    @Throws(SupporterException::class)
    fun listFollows(eventId: String, token: String): SupporterFollowSnapshot

    /**
     * Unlike the other calls, this one may also surface a JSONException.
     */
    @Throws(SupporterException::class, JSONException::class)
    fun createFollow(eventId: String, publicRef: String, token: String): SupporterFollowSnapshot

    @Throws(SupporterException::class)
    fun deleteFollow(eventId: String, publicRef: String, token: String): SupporterFollowSnapshot

    @Throws(SupporterException::class)
    fun searchRunners(eventId: String, query: String, courseId: String?, token: String): SupporterSearchResult

    @Throws(SupporterException::class)
    fun followingSnapshot(eventId: String, publicRefs: List<String>, token: String): List<SupporterRunnerSnapshot>

    @Throws(SupporterException::class)
    fun cheerAvailability(eventId: String, token: String): CheerAvailability

    @Throws(SupporterException::class)
    fun createCheer(eventId: String, draft: CheerDraft, token: String): CheerReceipt =
        throw SupporterException(SupporterFailure.SERVICE_UNAVAILABLE)

    @Throws(SupporterException::class)
    fun cheerStatus(eventId: String, cheerRef: String, token: String): CheerReceipt =
        throw SupporterException(SupporterFailure.SERVICE_UNAVAILABLE)
}
