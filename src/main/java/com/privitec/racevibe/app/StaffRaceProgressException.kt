/*
 * Wraps a StaffRaceProgressFailure, using its enum name as the message.
 */
package com.privitec.racevibe.app

internal class StaffRaceProgressException(val failure: StaffRaceProgressFailure) : Exception(failure.name)
