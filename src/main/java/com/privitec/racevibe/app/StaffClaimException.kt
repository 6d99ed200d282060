/*
 * Exception carrying a StaffClaimFailure; its message is that failure's enum name.
 */
package com.privitec.racevibe.app

class StaffClaimException(val failure: StaffClaimFailure) : Exception(failure.name)
