/*
 * Fetches the operations context for one event over HTTPS and reports every result as a
 * PttOperationsOutcome value. Arguments are checked against PttOperationsPolicy before any
 * connection opens. A single GET then runs on the IO dispatcher. Its status is mapped by
 * statusFailure, its headers are screened, and its body is decoded by PttOperationsContextCodec.
 */
package com.privitec.racevibe.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * controlUrl is not validated here but on each load call, so a bad value fails every request with
 * PROTOCOL_VIOLATION.
 */
class PttOperationsHttpTransport(
    private val controlUrl: String
) : PttOperationsTransport {
    override suspend fun load(
        eventId: String,
        deviceRef: String,
        bearer: String
    ): PttOperationsOutcome = withContext(Dispatchers.IO) {
        // A malformed argument fails without touching the network. The event-id pattern admits
        // only letters, digits, '_' and '-', so an id cannot add path segments to the URL. The
        // device-ref pattern likewise keeps spaces and line breaks out of its header.
        if (!PttOperationsPolicy.eventId(eventId) ||
            !PttOperationsPolicy.opaqueRef(deviceRef) ||
            !AccountIdentifier.isSessionToken(bearer) ||
            !PttOperationsPolicy.controlUrl(controlUrl)
        ) {
            return@withContext PttOperationsOutcome.Failed(
                PttOperationsFailure.PROTOCOL_VIOLATION
            )
        }

        val connection = try {
            val endpoint = URL(
                "${controlUrl.trimEnd('/')}/v1/ptt/events/$eventId/operations-context/v1"
            )
            endpoint.openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return@withContext PttOperationsOutcome.Failed(
                PttOperationsFailure.NETWORK_UNAVAILABLE
            )
        } catch (_: RuntimeException) {
            return@withContext PttOperationsOutcome.Failed(
                PttOperationsFailure.PROTOCOL_VIOLATION
            )
        }
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // With redirects off, a 3xx response reaches the status check and falls to
            // statusFailure's else branch as PROTOCOL_VIOLATION.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Authorization", "Bearer $bearer")
            connection.setRequestProperty("X-RaceVibe-Device-Ref", deviceRef)
            // Reading responseCode sends the request, so every setting above must be applied
            // before this line.
            val code = connection.responseCode
            if (code != 200) {
                return@withContext PttOperationsOutcome.Failed(statusFailure(code))
            }
            // Parameters are dropped and the case is folded, so "Application/JSON; charset=utf-8"
            // becomes "application/json".
            val mediaType = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
            val noStore = connection.getHeaderField("Cache-Control")
                ?.lowercase(Locale.ROOT)
                ?.contains("no-store") == true
            val nosniff = connection.getHeaderField("X-Content-Type-Options")
                ?.lowercase(Locale.ROOT) == "nosniff"
            // A missing header yields -1, which passes the size check below, so only a declared
            // oversize length is rejected here.
            val length = connection.getHeaderFieldLong("Content-Length", -1)
            // Only small, uncached JSON responses are accepted.
            if (mediaType != "application/json" ||
                !noStore ||
                !nosniff ||
                length > PttOperationsContextCodec.MAX_BYTES
            ) {
                return@withContext PttOperationsOutcome.Failed(
                    PttOperationsFailure.PROTOCOL_VIOLATION
                )
            }
            val bytes = connection.inputStream.use {
                it.readBoundedBytes(PttOperationsContextCodec.MAX_BYTES + 1)
            }
            val context = PttOperationsContextCodec.decode(bytes)
            // A null decode result fails here too, because null?.eventId never equals the non-null
            // eventId.
            if (context?.eventId == eventId) {
                PttOperationsOutcome.Loaded(context)
            } else {
                PttOperationsOutcome.Failed(
                    PttOperationsFailure.PROTOCOL_VIOLATION
                )
            }
        } catch (_: IOException) {
            PttOperationsOutcome.Failed(
                PttOperationsFailure.NETWORK_UNAVAILABLE
            )
        } catch (_: RuntimeException) {
            PttOperationsOutcome.Failed(
                PttOperationsFailure.PROTOCOL_VIOLATION
            )
        } finally {
            // Runs after every path inside try, including the early returns.
            connection.disconnect()
        }
    }

    /**
     * Maps non-200 codes, for example 503 to SERVICE_UNAVAILABLE and 204 to PROTOCOL_VIOLATION.
     */
    private fun statusFailure(code: Int): PttOperationsFailure =
        when (code) {
            401 -> PttOperationsFailure.INVALID_SESSION
            403 -> PttOperationsFailure.ACCESS_DENIED
            404 -> PttOperationsFailure.NOT_DEPLOYED
            in 500..599 -> PttOperationsFailure.SERVICE_UNAVAILABLE
            else -> PttOperationsFailure.PROTOCOL_VIOLATION
        }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
