/*
 * Format rules for identifiers and the control URL. Every check returns false rather than
 * throwing.
 */
package com.privitec.racevibe.app

import java.net.URI

object PttOperationsPolicy {
    /**
     * Event ids are 2 to 64 characters long and start with a letter or digit, so a one-character
     * id like "a" fails.
     */
    private val EventId = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{1,63}$")
    private val OpaqueRef = Regex("^[A-Za-z][A-Za-z0-9_-]{7,127}$")
    private val AssignmentRef = Regex("^rvpttasn_[a-f0-9]{64}$")
    private val Revision = Regex("^ctx_[a-f0-9]{64}$")
    private val SessionRef = Regex("^ptts_[A-Za-z0-9_-]{20,64}$")
    private val SessionToken = Regex("^[A-Za-z0-9_-]{32,256}$")

    fun eventId(value: String): Boolean = EventId.matches(value)
    fun opaqueRef(value: String): Boolean = OpaqueRef.matches(value)

    fun assignmentRef(value: String): Boolean =
        AssignmentRef.matches(value)

    fun revision(value: String): Boolean =
        Revision.matches(value)

    fun sessionRef(value: String): Boolean = SessionRef.matches(value)

    fun sessionToken(value: String): Boolean =
        SessionToken.matches(value)

    @Suppress("SwallowedException")
    fun controlUrl(value: String): Boolean =
        runCatching {
            val url = URI(value)
            url.scheme == "https" &&
                url.host != null &&
                url.userInfo == null &&
                url.query == null &&
                url.fragment == null
        }.getOrDefault(false)
}
