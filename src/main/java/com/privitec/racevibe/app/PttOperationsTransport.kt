/*
 * Contract for fetching an event's operations context. PttOperationsHttpTransport implements it
 * over HTTP.
 */
package com.privitec.racevibe.app

interface PttOperationsTransport {
    suspend fun load(
        eventId: String,
        deviceRef: String,
        bearer: String
    ): PttOperationsOutcome
}
