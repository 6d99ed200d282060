/*
 * Opens and closes a push-to-talk session with the opening bearer, then requests, releases and
 * polls the floor with a session token. Every call goes through request, which runs blocking
 * HttpURLConnection work on Dispatchers.IO, sends JSON with a bearer header, and returns the
 * parsed JSON body. A status other than the expected one becomes PttControlResponseException, I/O
 * failures become PttControlTransportException, and failed content checks surface as
 * IllegalStateException.
 */
package com.privitec.racevibe.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PttControlHttpClient(
    baseUrl: String,
    private val openingBearer: String,
    private val eventId: String?,
    private val expectedCanSpeak: Boolean,
    private val authPath: PttRuntimeAuthPath,
    private val deviceRef: String,
    private val speakerLabel: String?
) {
    /**
     * The trailing slash is dropped because every path starts with '/', so a base ending in '/'
     * would otherwise produce a double slash.
     */
    private val base = baseUrl.removeSuffix("/")

    suspend fun openSession(
        channelRef: String,
        deviceRef: String
    ): PttSessionCredentials {
        val body = JSONObject()
            .put("channel_ref", channelRef)
            .put("device_ref", deviceRef)
        // Optional fields are added only when non-null, so the body never carries a JSON null for
        // them.
        eventId?.let { body.put("event_id", it) }
        speakerLabel?.let { body.put("speaker_label", it) }
        val json = request("/v1/ptt/sessions", openingBearer, body, 201)
        // A null from the codec, meaning it rejected a 201 reply, is reported as a 502 response
        // error.
        return PttSessionOpeningResponseCodec.decode(
            json,
            channelRef,
            authPath,
            expectedCanSpeak
        ) ?: throw PttControlResponseException(502, "INVALID_SESSION_RESPONSE")
    }

    suspend fun closeOwnSession(sessionRef: String) {
        // Without an event id there is no path to close against, so the call does nothing.
        val openingEvent = eventId ?: return
        // The ref is interpolated into the URL path, so a ref that fails the policy check skips
        // the request entirely.
        if (!PttOperationsPolicy.sessionRef(sessionRef)) return
        val json = request(
            "/v1/ptt/events/$openingEvent/sessions/$sessionRef/close",
            openingBearer,
            JSONObject(),
            200,
            deviceRef
        )
        if (!PttSessionCloseResponseCodec.accepts(json, sessionRef)) {
            throw PttControlResponseException(502, "INVALID_CLOSE_RESPONSE")
        }
    }

    suspend fun requestFloor(
        sessionToken: String,
        requestRef: String
    ): FloorGrant? {
        val json = request(
            "/v1/ptt/floor/request",
            sessionToken,
            JSONObject().put("request_ref", requestRef),
            200
        )
        // Only GRANTED and DENIED are accepted; any other state throws IllegalStateException, and
        // missing fields throw JSONException.
        return when (json.getString("state")) {
            "GRANTED" -> FloorGrant(
                generation = json.getInt("generation"),
                leaseExpiresAtMs = json.getLong("lease_expires_at_ms")
            )
            "DENIED" -> null
            else -> error("unexpected floor state")
        }
    }

    suspend fun releaseFloor(
        sessionToken: String,
        requestRef: String,
        generation: Int
    ) {
        request(
            "/v1/ptt/floor/release",
            sessionToken,
            JSONObject()
                .put("request_ref", requestRef)
                .put("generation", generation),
            200
        )
    }

    suspend fun floorStatus(sessionToken: String): PttFloorStatus {
        val json = request("/v1/ptt/floor", sessionToken, null, 200)
        // Unlike requestFloor, unknown states map to UNKNOWN instead of throwing.
        return when (json.getString("state")) {
            "IDLE" -> PttFloorStatus.IDLE
            "GRANTED" -> PttFloorStatus.HELD_BY_ME
            "BUSY" -> PttFloorStatus.HELD_BY_OTHER
            else -> PttFloorStatus.UNKNOWN
        }
    }

    private suspend fun request(
        path: String,
        bearer: String,
        body: JSONObject?,
        expectedStatus: Int,
        deviceRefHeader: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (exception: IOException) {
            throw PttControlTransportException(exception)
        }
        try {
            try {
                // A null body selects GET; closeOwnSession passes an empty object, so it still
                // POSTs "{}".
                connection.requestMethod = if (body == null) "GET" else "POST"
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                // With redirects disabled, a 3xx reply fails the status check instead of being
                // followed.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $bearer")
                deviceRefHeader?.let {
                    connection.setRequestProperty(
                        "X-RaceVibe-Device-Ref",
                        it
                    )
                }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }
                val responseCode = connection.responseCode
                // For example, a 401 when 200 was expected throws status 401 with the code read
                // from the error body, or null.
                if (responseCode != expectedStatus) {
                    throw PttControlResponseException(
                        responseCode,
                        errorCode(connection)
                    )
                }
                // These check failures throw IllegalStateException, which the IOException handler
                // does not convert.
                check(
                    connection.contentType.substringBefore(';') == "application/json"
                )
                check(
                    connection.getHeaderField("Cache-Control") == "private, no-store"
                )
            } catch (exception: IOException) {
                throw PttControlTransportException(exception)
            }
            // Reading one byte past the limit reveals an oversized body.
            val bytes = try {
                connection.inputStream.use {
                    it.readBoundedBytes(65537)
                }
            } catch (exception: IOException) {
                throw PttControlTransportException(exception)
            }
            // With the 65537-byte read cap, a body of 65536 bytes passes and anything longer fails
            // here.
            check(bytes.size <= 65536)
            JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            // Runs on every exit path, including thrown exceptions.
            connection.disconnect()
        }
    }

    /**
     * Returns null when there is no error stream, reading fails, the body is not JSON, or code is
     * absent or empty (optString yields an empty string then).
     */
    private fun errorCode(connection: HttpURLConnection): String? {
        val stream = connection.errorStream ?: return null
        return runCatching {
            val bytes = stream.use {
                it.readBoundedBytes(ErrorBodyLimit)
            }
            JSONObject(String(bytes, Charsets.UTF_8)).optString("code")
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private companion object {
        const val ErrorBodyLimit = 4096
    }
}
