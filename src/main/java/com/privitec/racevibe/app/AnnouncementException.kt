/*
 * Wraps an AnnouncementFailure in an exception whose message is that enum constant's name.
 */
package com.privitec.racevibe.app

class AnnouncementException(val failure: AnnouncementFailure) : Exception(failure.name)
