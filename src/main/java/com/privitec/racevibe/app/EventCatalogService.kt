/*
 * Declares the calls that fetch public and account event data and redeem invitations, each
 * reporting failure by throwing. accessibleEvent and redeemInvitation have default bodies that
 * always throw, so an implementation only has to supply the first three.
 */
package com.privitec.racevibe.app

interface EventCatalogService {
    @Throws(AccountException::class)
    fun publicEvents(): List<EventSummary>

    @Throws(AccountException::class)
    fun publicEvent(eventId: String): PublicEventDetail

    @Throws(AccountException::class)
    fun accountEvents(token: String): List<AccessibleEvent>

    @Throws(AccountException::class)
    fun accessibleEvent(
        eventId: String,
        token: String,
    ): AccessibleEvent = throw AccountException(AccountFailure.NOT_CONFIGURED)

    @Throws(AccountException::class, EventInvitationException::class)
    fun redeemInvitation(
        normalizedCode: String,
        token: String,
    ): AccessibleEvent = throw EventInvitationException(EventInvitationFailure.SERVICE_UNAVAILABLE)
}
