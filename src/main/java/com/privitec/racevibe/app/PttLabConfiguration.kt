/*
 * Validates a lab PTT setup and converts it into a runtime configuration on the LAB auth path.
 * runtimeConfiguration returns null unless both this class's check and the runtime's own isUsable
 * pass.
 */
package com.privitec.racevibe.app

import java.net.URI
import kotlin.text.Regex

data class PttLabConfiguration(
    val controlUrl: String,
    val labBearer: String,
    val channelRef: String = "channel_staff_01",
    val deviceRef: String
) {
    fun isUsable(): Boolean {
        val url = runCatching { URI(controlUrl) }.getOrNull() ?: return false
        val secureOrLoopback = url.scheme == "https" ||
            (url.scheme == "http" &&
                (url.host == "127.0.0.1" || url.host == "localhost"))
        return secureOrLoopback &&
            url.userInfo == null &&
            url.query == null &&
            url.fragment == null &&
            labBearer.length in 32..256 &&
            channelRef.matches(OpaqueRef) &&
            deviceRef.matches(OpaqueRef)
    }

    fun runtimeConfiguration(): PttRuntimeConfiguration? {
        val runtime = PttRuntimeConfiguration(
            controlUrl = controlUrl,
            bearer = labBearer,
            eventId = null,
            channelRef = channelRef,
            deviceRef = deviceRef,
            canSpeak = true,
            authPath = PttRuntimeAuthPath.LAB
        )
        return runtime.takeIf { isUsable() && it.isUsable }
    }

    private companion object {
        /**
         * A letter, then 7 to 127 letters, digits, underscores or hyphens, giving 8 to 128
         * characters in all.
         */
        val OpaqueRef = Regex("^[A-Za-z][A-Za-z0-9_-]{7,127}$")
    }
}
