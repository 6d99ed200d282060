/*
 * Carries an invitation failure, using the enum name as its message.
 */
package com.privitec.racevibe.app

internal class EventInvitationException(
    val failure: EventInvitationFailure,
) : Exception(failure.name)
